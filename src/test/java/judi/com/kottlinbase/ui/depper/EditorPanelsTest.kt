/*
 * Robolectric tests for the editor's tool panels; each opens DepperActivity on a generated photo
 * and reads the result through the StickerView's private layers and the activity's script.
 * openEditor must run first: it waits for the BLUR and SUBJECT layers and for no showing
 * ProgressDialog, which the tests take as the pipeline having finished. A panel is reached through
 * tool, which taps the tools bar and returns the fragment in frmEditor. Its rows are tapped with
 * pick and its bars moved with release. Downloadable packs are plain files written under a
 * temporary storage root, named by a system property before the activity is built.
 */
package judi.com.kottlinbase.ui.depper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.BitmapSticker
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.StickerView
import guide.showcase.view.GuideView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.ui.base.GuideDialog
import judi.com.kottlinbase.ui.base.ProgressDialog
import judi.com.kottlinbase.ui.depper.effect.ColorFragment
import judi.com.kottlinbase.ui.depper.effect.base.ItemListFragment
import judi.com.kottlinbase.ui.home.HomeActivity
import judi.com.kottlinbase.ui.material.MaterialActivity
import judi.com.kottlinbase.ui.remover.BackgroundEditorActivity
import judi.com.kottlinbase.writeSubjectPhoto
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorPanelsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * This is computed on each read because the rule creates its root only while a test runs, and
     * reading it earlier throws.
     */
    private val storage get() = File(tmp.root, "storage")
    private lateinit var ed: DepperActivity
    /**
     * This throws if the activity has no script yet, so the tests that use it first call
     * openEditor.
     */
    private val script get() = ed.script!!

    @Before
    fun setUp() {
        // The property is set before any activity is built, so the packs placed under storage are
        // what the panels fetch. tearDown clears it so no other test sees it.
        System.setProperty("storage.root", storage.path)
    }

    @After
    fun tearDown() {
        // This drops Glide's shared instance so that loads from one test do not carry into the
        // next.
        Glide.tearDown()
        System.clearProperty("storage.root")
    }

    // opens the editor as Home does; waits for the first pipeline
    private fun openEditor() {
        val photo = writeSubjectPhoto(File(tmp.root, "photo.jpg"))
        val intent = Intent(RuntimeEnvironment.getApplication(), DepperActivity::class.java)
            .putExtra("arg_uri_content", photo.path).putExtra("arg_creator_type", 1)
        ed = Robolectric.buildActivity(DepperActivity::class.java, intent).setup().get()
        // The limit is 90; by then the pipeline must have drawn both layers and closed its
        // progress.
        assertTrue(idleUntil(90) { layers().containsAll(listOf("BLUR", "SUBJECT")) && !busy() })
    }

    /**
     * A showing ProgressDialog is taken as the pipeline still running, and settle waits until none
     * is showing.
     */
    private fun busy() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    private fun settle() = assertTrue(idleUntil(60) { !busy() })

    /**
     * The condition never holds, so this only lets the looper run for the whole limit.
     */
    private fun idleASecond() = idleUntil(1) { false }

    /**
     * This reads a private StickerView field by reflection from the view with id stikerView. A
     * renamed field makes getDeclaredField throw.
     */
    private fun field(name: String) = StickerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ed.findViewById(R.id.stikerView))

    /**
     * Each layer is cast to DrawableSticker to read its name and drawable.
     */
    private fun stickers() = (field("layers") as List<*>).map { it as DrawableSticker }

    private fun layers() = stickers().map { it.name }

    private fun sticker(name: String) = stickers().first { it.name == name }

    private fun drawn() = listOf(sticker("BLUR").drawable, sticker("SUBJECT").drawable)

    /**
     * The comparison is by identity: BLUR and SUBJECT must each hold a new drawable object, not
     * the old one changed in place.
     */
    private fun redrawn(old: List<Any?>) = assertTrue(drawn().zip(old).none { it.first === it.second })

    // the panels reuse ids (containerFading): look in the tools bar
    private fun click(toolId: Int) = ed.findViewById<View>(R.id.toolsItem).findViewById<View>(toolId).performClick()

    private fun tool(toolId: Int): Fragment {
        click(toolId)
        // Idling lets the fragment transaction and its list settle before frmEditor is read.
        idleASecond()
        return ed.supportFragmentManager.findFragmentById(R.id.frmEditor)!!
    }

    private fun <T : View> Fragment.find(id: Int) = requireView().findViewById<T>(id)

    private fun Fragment.items() = find<RecyclerView>(ViewIds.recyclerView).adapter!!.itemCount

    /**
     * A RecyclerView only has holders for laid-out rows, so this scrolls first and idles, and the
     * !! fails on a row that still has none.
     */
    private fun Fragment.item(position: Int) = find<RecyclerView>(ViewIds.recyclerView).run {
        scrollToPosition(position)
        idleASecond()
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Fragment.pick(position: Int) = item(position).performClick()

    private fun Fragment.release(bar: Int, value: Int) {
        val seekBar = find<SeekBar>(bar)
        seekBar.progress = value
        // It ends the drag the way a finger lifting would, by calling onStopTrackingTouch on the
        // listener the shadow recorded.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
    }

    private fun image(file: File, color: Int = Color.CYAN): File {
        file.parentFile!!.mkdirs()
        // Each image is a 64 by 32 PNG of one colour, so a test can tell what was loaded from one
        // pixel.
        file.outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Each entry is first written as an image under tmp with the entry's name, then copied into
     * the archive as that entry.
     */
    private fun zip(file: File, vararg entries: String) = ZipOutputStream(file.outputStream()).use { out ->
        for (entry in entries) {
            out.putNextEntry(ZipEntry(entry))
            image(File(tmp.root, entry)).inputStream().use { it.copyTo(out) }
        }
    }

    @Test
    fun blurPanelsChangeTheScriptAndRerunTheBlur() {
        openEditor()
        val panel = tool(R.id.containerBlur)
        // There are ten blur types; row 0 is DEF and row 1 is CIRCLE.
        assertEquals(10, panel.items())
        // the current type (DEF, first) is marked with the option icon
        assertEquals(View.VISIBLE, panel.item(0).findViewById<View>(R.id.imgOption).visibility)
        // The level is set before the type change so the check below shows it carried over.
        panel.release(ViewIds.seekLevel, 30)
        settle()
        // a new type keeps the level; subject and blur are drawn again
        val old = drawn()
        panel.pick(1)
        settle()
        assertEquals(Blur.CIRCLE, script.blur.type)
        assertEquals(30, script.blur.level)
        redrawn(old)
        // tapping the current item opens the options
        panel.pick(1)
        idleASecond()
        // Both the option container and the fading container of this panel must be on screen.
        assertTrue(panel.find<View>(ViewIds.containerOption).isShown && panel.find<View>(ViewIds.containerFading).isShown)
        panel.release(ViewIds.seekFading, 40)
        settle()
        panel.release(ViewIds.seekFeather, 20)
        settle()
        assertEquals(40, script.fading.level)
        assertEquals(20, script.featherSmooth)
        // Blur plus: its duration bar sets the fading; so does Fading's bar
        tool(R.id.containerBlurPlus).release(ViewIds.seekDuration, 60)
        settle()
        assertEquals(60, script.fading.level)
        val fading = tool(R.id.containerFading)
        fading.release(ViewIds.seekLevel, 70)
        settle()
        assertEquals(70, script.fading.level)
        // back-to-back changes run one after another on one worker, not on a thread each
        val runs = blurRuns()
        val workers = poolThreads()
        for (level in listOf(10, 20, 30)) fading.release(ViewIds.seekLevel, level)
        // Three releases must yield exactly three more logged runs, with progress closed.
        assertTrue(idleUntil(60) { blurRuns() == runs + 3 && !busy() })
        // At most one new pool thread may appear across all three runs.
        assertTrue((poolThreads() - workers).size <= 1)
    }

    /**
     * This counts log lines with tag "TAG " whose message starts with "filter BLUR", one per blur
     * run.
     */
    private fun blurRuns() = ShadowLog.getLogsForTag("TAG ").count { it.msg.startsWith("filter BLUR") }

    /**
     * The default Executors thread factory names its threads pool-N-thread-M.
     */
    private fun poolThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.toSet()

    @Test
    fun colourPanelDownloadsAPackAndAppliesItsColours() {
        // The Film pack gets a green banner and a zip of two colour images.
        val pack = File(storage, "bucket.example/depper/color/Film")
        image(File(pack, "banner.jpg"), Color.GREEN)
        zip(File(pack, "lut.zip"), "lut_a.png", "lut_b.png")
        openEditor()
        val panel = tool(R.id.containerFilter) as ColorFragment
        // packs Basic, Film, Warm; Film is not on disk: its download opens
        panel.pick(1)
        idleASecond()
        val dialog = ed.supportFragmentManager.findFragmentByTag("DownloadColorDialog")!!
        val banner = dialog.find<ImageView>(ViewIds.imgBanner)
        // The banner counts as loaded when the pixel at (1,1) has a green channel above 200,
        // matching the file written above.
        assertTrue(idleUntil(10) { (banner.drawable as? BitmapDrawable)?.bitmap?.let { Color.green(it.getPixel(1, 1)) > 200 } == true })
        val button = dialog.find<Button>(ViewIds.btnDownload)
        button.performClick()
        // The button reads OK once the download ends, and the second click closes the dialog.
        assertTrue(idleUntil(10) { button.text == ed.getString(android.R.string.ok) })
        button.performClick()
        // on disk, it lists its colours (none first); one is applied to BG and FG
        panel.pick(1)
        // Three rows means none plus the two images from the zip.
        assertTrue(idleUntil(5) { panel.items() == 3 })
        val old = drawn()
        panel.pick(2)
        settle()
        // The applied colour comes from the unpacked copy in filesDir/color/Film.
        assertEquals(File(ed.filesDir, "color/Film").path, File(script.colorPattern).parent)
        redrawn(old)
        // the current colour opens the level bar; back closes it, then shows the packs
        panel.pick(2)
        idleASecond()
        panel.release(ViewIds.seekLevel, 55)
        settle()
        assertEquals(55, script.filterLevel)
        // The first back hides the level bar; the second returns to the pack list.
        ed.onBackPressed()
        idleASecond()
        assertFalse(panel.find<View>(ViewIds.seekLevel).isShown)
        ed.onBackPressed()
        idleASecond()
        assertEquals(listOf("Basic", "Film", "Warm"), panel.items.map { it.name })
        // a pack missing from storage: a toast
        panel.pick(2)
        idleASecond()
        val retry = ed.supportFragmentManager.findFragmentByTag("DownloadColorDialog")!!.find<Button>(ViewIds.btnDownload)
        retry.performClick()
        assertTrue(idleUntil(10) { ShadowToast.getTextOfLatestToast()?.contains("does not exist") == true })
        // and the download can be tried again
        assertTrue(retry.isEnabled)
        assertEquals(ed.getString(R.string.download), retry.text)
    }

    @Test
    fun noiseAndFlarePanelsAddAndRemoveScreenLayers() {
        // The noise and flare files sit under different roots in storage.
        image(File(storage, "app-bucket.example/depper/noise/grain.png"))
        image(File(storage, "storage.example/depper/flare/glow.png"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get() // caches the lists
        // Both cached lists must exist before the editor opens, or its panels have nothing to
        // list.
        assertTrue(idleUntil(10) { listOf("noise", "flare").all { File(home.filesDir, "data/$it.json").exists() } })
        openEditor()
        for ((toolId, file) in listOf(R.id.containerNoise to "noise/grain.png", R.id.containerFlare to "flare/glow.png")) {
            // For example, "noise/grain.png" gives NOISE, the name of the layer that file adds.
            val key = file.substringBefore('/').uppercase()
            val panel = tool(toolId) as ItemListFragment<*>
            // the item downloads; none is picked before it ends: not applied
            panel.pick(1)
            // Row 1 is the file just placed in storage, and picking it starts its download.
            assertEquals(Marerial.DOWNLOADING, panel.items[1].state())
            panel.find<RecyclerView>(ViewIds.recyclerView).run {
                // Measuring and laying out at the current size gives row 0 a holder right away;
                // idling instead could let the download finish first.
                measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                layout(left, top, right, bottom) // now, not on the looper
                findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            }
            // When the download ends, no layer is added, because row 0 was picked in between.
            assertTrue(idleUntil(10) { panel.items[1].state() == Marerial.IDLE })
            idleASecond()
            assertFalse(key in layers())
            // on disk now, it is added at once as a screen-blend layer
            panel.pick(1)
            assertTrue(idleUntil(10) { key in layers() })
            // The script keeps the unpacked copy in filesDir, in noisePath or flarePath by kind.
            assertEquals(File(ed.filesDir, file).path, if (key == "NOISE") script.noisePath else script.flarePath)
            assertTrue(sticker(key) is BitmapSticker)
            // the current item's bar sets the layer's alpha; none removes the layer
            panel.pick(1)
            idleASecond()
            // The progress is set directly, with no release, and the alpha follows at once.
            panel.find<SeekBar>(ViewIds.seekLevel).progress = 40
            // A value out of 100 maps onto 0..255: 40 × 255 / 100 = 102.
            assertEquals(102, sticker(key).alpha)
            // Back closes the bar before row 0, which is none, is picked.
            ed.onBackPressed()
            panel.pick(0)
            assertFalse(key in layers())
        }
    }

    @Test
    fun stickerPanelDownloadsAPackAndLayersItAroundTheSubject() {
        // There are two b_ parts and two f_ parts; the leading letter decides which side of
        // SUBJECT a part lands on, as the layer order below shows.
        val parts = arrayOf("b_16_2_0_far.png", "b_16_2_0_near.png", "f_16_2_0_front.png", "f_16_2_1.png")
        zip(File(storage, "app-bucket.example/depper/sticker/Leaf").apply { mkdirs() }.resolve("files.zip"), *parts)
        openEditor()
        val panel = tool(R.id.containerStiker) as ItemListFragment<*>
        // none, then the bundled Bubble, Leaf, ProSnow; Leaf downloads
        assertTrue(idleUntil(5) { panel.items() == 4 })
        panel.pick(2)
        // The pack is done when the front part's layer exists and progress has closed.
        assertTrue(idleUntil(30) { "sticker_" + parts[2] in layers() && !busy() })
        assertEquals(File(ed.filesDir, "stiker/Leaf").path, script.stikerPath)
        // take(9) keeps "sticker_" plus the first letter, so back parts sit under SUBJECT, front
        // parts above it, and WATERMARK is on top.
        assertEquals(listOf("BLUR", "sticker_b", "sticker_b", "SUBJECT", "sticker_f", "sticker_f", "WATERMARK"), layers().map { it.take(9) })
        // Four parts give four parallax values; they are sorted so that the order of the layers
        // does not matter here.
        assertEquals(listOf(-0.5f, 0f, 0.5f, 1f), parts.map { sticker("sticker_$it").parallax }.sorted())
        // the fields of a name end before its extension: the last one is the static flag
        assertEquals(listOf(false, true), parts.drop(2).map { sticker("sticker_$it").static })
        // the current pack lists its files; one is selected; the guide shows once
        panel.pick(2)
        idleASecond()
        // There are four rows now, one per file in the pack.
        assertEquals(4, panel.items())
        // This dismisses the dialog shown on entering the pack so the row tap below reaches the
        // list.
        ShadowDialog.getLatestDialog().dismiss()
        panel.pick(1)
        // selected holds the layer name: "sticker_" plus the file name of the row's thumb.
        assertEquals("sticker_" + File(panel.items[1].thumb()).name, field("selected"))
        // getShownDialogs keeps dismissed dialogs too, so a count of one means the guide did not
        // show again.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is GuideDialog })
        // back returns to the packs; the none entry clears the pack's layers
        ed.onBackPressed()
        idleASecond()
        assertEquals(4, panel.items())
        panel.pick(0)
        // Picking none must remove every layer whose name starts with "sticker_".
        assertTrue(idleUntil(10) { layers().none { it.startsWith("sticker_") } && !busy() })
    }

    @Test
    fun animPanelSwapsThePlayerAndSetsTheAmplitude() {
        openEditor()
        val panel = tool(R.id.containerAnim)
        // The activity's private renderer is read by reflection.
        val player = DepperActivity::class.java.getDeclaredField("renderer").apply { isAccessible = true }
        // Position 0 comes last, so the loop ends with the no-animation player back in place.
        for ((position, type) in listOf(1 to "ParallaxPlayer", 2 to "RefractionPlayer", 0 to "NoAnimPlayer")) {
            panel.pick(position)
            assertEquals(position, script.anim.type)
            assertEquals(type, player.get(ed)!!.javaClass.simpleName)
        }
        panel.release(ViewIds.seekLevel, 70)
        assertEquals(70, script.anim.amplitude)
        // The same amplitude must also reach the StickerView's private field.
        assertEquals(70, field("amplitude"))
    }

    @Test
    fun focusEditsTheMaskAndRerunsThePipeline() {
        openEditor()
        // This reads the subject's centre pixel; the stroke below runs through that middle.
        val centre = { (sticker("SUBJECT").drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) } }
        val before = centre()
        click(R.id.containerFocus)
        // The tap starts an activity for result, which Robolectric records instead of running.
        val started = shadowOf(ed).nextStartedActivityForResult
        assertEquals(BackgroundEditorActivity::class.java.name, started.intent.component!!.className)
        // paint the middle of the mask out and save
        val editor = Robolectric.buildActivity(BackgroundEditorActivity::class.java, started.intent).setup().get()
        editor.findViewById<View>(R.id.btnPaintOut).performClick()
        val view = editor.findViewById<View>(R.id.maskView)
        // Down at 30% of the width, then move and up at 70%, all at half height: one stroke
        // through the mask's middle.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.3f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_UP to 0.7f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width * x, view.height / 2f, 0))
        }
        editor.findViewById<View>(R.id.btnSave).performClick()
        // the default actions rerun on the edited mask
        shadowOf(ed).receiveResult(started.intent, shadowOf(editor).resultCode, null)
        settle()
        assertNotEquals(before, centre())
        // with no mask left, the rerun stops at inpainting and closes the progress
        File(started.intent.getStringExtra("arg_path")!!).delete()
        shadowOf(ed).receiveResult(started.intent, Activity.RESULT_OK, null)
        settle()
    }

    @Test
    fun focusWithNoMaskYetCancels() {
        // Text saved as a jpg cannot be decoded as a bitmap, so the editor has no subject to build
        // a mask from.
        val photo = File(tmp.root, "broken.jpg").apply { writeText("no image") }
        val intent = Intent(RuntimeEnvironment.getApplication(), DepperActivity::class.java).putExtra("arg_uri_content", photo.path)
        ed = Robolectric.buildActivity(DepperActivity::class.java, intent).setup().get()
        click(R.id.containerFocus)
        val started = shadowOf(ed).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(BackgroundEditorActivity::class.java, started.intent).setup().get()
        // The mask editor finishes at once and reports a cancel.
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        // File.length() is 0 both for an empty file and for one that does not exist.
        assertEquals(0L, File(started.intent.getStringExtra("arg_path")!!).length())
    }

    @Test
    fun materialButtonOpensMaterialsAndItsGuideShowsOnce() {
        openEditor()
        val content = ed.findViewById<ViewGroup>(android.R.id.content)
        // The three tools are opened in turn; the guide must appear only once across them.
        for (toolId in listOf(R.id.containerNoise, R.id.containerFlare, R.id.containerFilter)) tool(toolId)
        val guides = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<GuideView>()
        // Exactly one GuideView is expected, carrying the download-material message.
        assertEquals(listOf(ed.getString(R.string.guide_download_material)), guides.map { it.message.text.toString() })
        ed.findViewById<View>(R.id.btnMaterial).performClick()
        assertEquals(MaterialActivity::class.java.name, shadowOf(ed).nextStartedActivity.component!!.className)
    }
}
