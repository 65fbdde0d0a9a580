package judi.com.kottlinbase.ui.depper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.b_2
import com.xiaopo.flying.sticker.c_2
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorPanelsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var storage: File
    private lateinit var ed: DepperActivity
    private val script get() = ed.script!!

    @Before
    fun setUp() {
        storage = tmp.newFolder("storage").also { System.setProperty("storage.root", it.path) }
    }

    @After
    fun tearDown() {
        Glide.tearDown()
        System.clearProperty("storage.root")
    }

    // opens the editor as Home does and waits for the first pipeline
    private fun openEditor() {
        val photo = writeSubjectPhoto(File(tmp.root, "photo.jpg"))
        val intent = Intent(RuntimeEnvironment.getApplication(), DepperActivity::class.java)
            .putExtra("arg_uri_content", photo.path).putExtra("arg_creator_type", 1)
        ed = Robolectric.buildActivity(DepperActivity::class.java, intent).setup().get()
        assertTrue("segmented", idleUntil(90) { layers().containsAll(listOf("BLUR", "SUBJECT")) && !busy() })
    }

    private fun busy() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    private fun settle() = assertTrue("pipeline done", idleUntil(60) { !busy() })

    private fun wait() = idleUntil(1) { false }

    private fun field(name: String) = StickerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ed.findViewById(R.id.stikerView))

    private fun stickers() = (field("layers") as List<*>).map { it as c_2 }

    private fun layers() = stickers().map { it.name }

    private fun sticker(name: String) = stickers().first { it.name == name }

    private fun drawn() = listOf(sticker("BLUR").drawable, sticker("SUBJECT").drawable)

    private fun redrawn(old: List<Any?>) = assertTrue(drawn().zip(old).none { it.first === it.second })

    // the panels reuse some ids (containerFading), so the tool is looked up in the tools bar
    private fun click(tool: Int) = ed.findViewById<View>(R.id.toolsItem).findViewById<View>(tool).performClick()

    private fun tool(tool: Int): Fragment {
        click(tool)
        wait()
        return ed.supportFragmentManager.findFragmentById(R.id.frmEditor)!!
    }

    private fun <T : View> Fragment.find(id: Int) = requireView().findViewById<T>(id)

    private fun Fragment.items() = find<RecyclerView>(ViewIds.recyclerView).adapter!!.itemCount

    private fun Fragment.item(position: Int) = find<RecyclerView>(ViewIds.recyclerView).run {
        scrollToPosition(position)
        wait()
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Fragment.pick(position: Int) = item(position).performClick()

    private fun Fragment.release(bar: Int, value: Int) {
        val seekBar = find<SeekBar>(bar)
        seekBar.progress = value
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
    }

    private fun image(file: File, color: Int): File {
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun zip(file: File, vararg entries: String) = ZipOutputStream(file.outputStream()).use { out ->
        for (entry in entries) {
            out.putNextEntry(ZipEntry(entry))
            image(File(tmp.root, entry), Color.CYAN).inputStream().use { it.copyTo(out) }
        }
    }

    @Test
    fun blurPanelsChangeTheScriptAndRerunTheBlur() {
        openEditor()
        val panel = tool(ViewIds.firstToolView) // seg.effect.BlurFragment, with seekFading
        assertEquals(10, panel.items())
        // the current type (DEF, first) is marked with the option icon
        assertEquals(View.VISIBLE, panel.item(0).findViewById<View>(R.id.imgOption).visibility)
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
        wait()
        assertTrue(panel.find<View>(ViewIds.containerOption).isShown && panel.find<View>(ViewIds.containerFading).isShown)
        panel.release(ViewIds.seekFading, 40)
        settle()
        panel.release(ViewIds.seekFeather, 20)
        settle()
        assertEquals(40, script.fading.level)
        assertEquals(20, script.featherSmooth)
        // Blur plus (its own layout): the duration bar sets the fading level; so does Fading's bar
        val plus = tool(ViewIds.secondToolView)
        plus.release(ViewIds.seekDuration, 60)
        settle()
        assertEquals(60, script.fading.level)
        val fading = tool(ViewIds.thirdToolView)
        fading.release(ViewIds.seekLevel, 70)
        settle()
        assertEquals(70, script.fading.level)
    }

    @Test
    fun colourPanelDownloadsAPackAndAppliesItsColours() {
        val pack = File(storage, "bucket.example/depper/color/Film")
        image(File(pack, "banner.jpg"), Color.GREEN)
        zip(File(pack, "lut.zip"), "lut_a.png", "lut_b.png")
        openEditor()
        val panel = tool(ViewIds.fourthToolView) as ColorFragment
        idleUntil(5) { panel.items() == 3 }
        // bundled packs Basic, Film, Warm; Film is not on disk: its download opens
        panel.pick(1)
        wait()
        val dialog = ed.supportFragmentManager.findFragmentByTag("DownloadColorDialog")!!
        val banner = dialog.find<ImageView>(ViewIds.imgBanner)
        assertTrue("banner", idleUntil(10) { (banner.drawable as? BitmapDrawable)?.bitmap?.let { Color.green(it.getPixel(1, 1)) > 200 } == true })
        val button = dialog.find<Button>(ViewIds.btnDownload)
        button.performClick()
        assertTrue("downloaded", idleUntil(10) { button.text == ed.getString(android.R.string.ok) })
        button.performClick()
        // on disk now, it lists its colours (none first); one is applied to BG and FG
        panel.pick(1)
        assertTrue(idleUntil(5) { panel.items() == 3 })
        val old = drawn()
        panel.pick(2)
        settle()
        assertEquals(File(ed.filesDir, "color/Film/" + File(panel.items[2].path).name).path, script.colorPattern)
        redrawn(old)
        // the current colour opens the level bar; back closes it, then returns to the packs
        panel.pick(2)
        wait()
        panel.release(ViewIds.seekLevel, 55)
        settle()
        assertEquals(55, script.filterLevel)
        ed.onBackPressed()
        wait()
        assertFalse(panel.find<View>(ViewIds.seekLevel).isShown)
        ed.onBackPressed()
        wait()
        assertEquals(listOf("Basic", "Film", "Warm"), panel.items.map { it.name })
        // a pack missing from storage: the fetch fails with a toast
        panel.pick(2)
        wait()
        ed.supportFragmentManager.findFragmentByTag("DownloadColorDialog")!!.find<Button>(ViewIds.btnDownload).performClick()
        assertTrue("toast", idleUntil(10) { ShadowToast.getTextOfLatestToast()?.contains("does not exist") == true })
    }

    @Test
    fun noiseAndFlarePanelsAddAndRemoveScreenLayers() {
        image(File(storage, "app-bucket.example/depper/noise/grain.png"), Color.GRAY)
        val flare = image(File(storage, "storage.example/depper/flare/glow.png"), Color.YELLOW)
        // Home caches the lists; the flare is on disk from an earlier session
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(idleUntil(10) { listOf("noise", "flare").all { File(app.filesDir, "data/$it.json").exists() } })
        flare.copyTo(File(app.filesDir, "flare/glow.png"))
        openEditor()
        // noise: none first, then the item not on disk, which downloads and is applied
        val noise = tool(ViewIds.fifthToolView) as ItemListFragment<*>
        assertTrue(idleUntil(5) { noise.items() == 2 })
        assertTrue(noise.items[0].isNone())
        noise.pick(1)
        assertEquals(Marerial.DOWNLOADING, noise.items[1].state())
        assertTrue(idleUntil(10) { "NOISE" in layers() })
        assertEquals(File(ed.filesDir, "noise/grain.png").path, script.noisePath)
        assertTrue(sticker("NOISE") is b_2)
        // the current item opens its bar, which sets the layer's alpha
        noise.pick(1)
        wait()
        noise.find<SeekBar>(ViewIds.seekLevel).progress = 40
        assertEquals(102, sticker("NOISE").alpha)
        ed.onBackPressed()
        noise.pick(0)
        assertFalse("NOISE" in layers())
        // flare: the item on disk is applied at once; none removes it
        val flares = tool(ViewIds.sixthToolView)
        idleUntil(5) { flares.items() == 2 }
        flares.pick(1)
        assertTrue(idleUntil(10) { "FLARE" in layers() })
        assertEquals(File(ed.filesDir, "flare/glow.png").path, script.flarePath)
        assertTrue(sticker("FLARE") is b_2)
        flares.pick(0)
        assertFalse("FLARE" in layers())
    }

    @Test
    fun stickerPanelDownloadsAPackAndLayersItAroundTheSubject() {
        val parts = arrayOf("b_16_2_0_far.png", "b_16_2_0_near.png", "f_16_2_0_front.png")
        zip(File(storage, "app-bucket.example/depper/sticker/Leaf").apply { mkdirs() }.resolve("files.zip"), *parts)
        openEditor()
        val panel = tool(ViewIds.seventhToolView) as ItemListFragment<*>
        // none, then the bundled Bubble, Leaf, ProSnow; Leaf downloads first
        assertTrue(idleUntil(5) { panel.items() == 4 })
        panel.pick(2)
        assertTrue(idleUntil(30) { "sticker_" + parts[2] in layers() && !busy() })
        assertEquals(File(ed.filesDir, "stiker/Leaf").path, script.stikerPath)
        assertEquals(listOf("BLUR", "sticker_b", "sticker_b", "SUBJECT", "sticker_f", "WATERMARK"), layers().map { it.take(9) })
        assertEquals(listOf(-0.5f, 0f, 1f), parts.map { sticker("sticker_$it").parallax }.sorted())
        // the current pack lists its files; one is selected; the guide shows once
        panel.pick(2)
        wait()
        assertEquals(3, panel.items())
        ShadowDialog.getLatestDialog().dismiss()
        panel.pick(1)
        assertEquals("sticker_" + File(panel.items[1].thumb()).name, field("selected"))
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is GuideDialog })
        // back returns to the packs; the none entry clears the pack's layers
        ed.onBackPressed()
        wait()
        assertEquals("Leaf", panel.items[2].displayName())
        panel.pick(0)
        assertTrue(idleUntil(10) { layers().none { it.startsWith("sticker_") } && !busy() })
    }

    @Test
    fun animPanelSwapsThePlayerAndSetsTheAmplitude() {
        openEditor()
        val panel = tool(ViewIds.eighthToolView)
        assertEquals(3, panel.items())
        val player = DepperActivity::class.java.getDeclaredField("renderer").apply { isAccessible = true }
        for ((position, type) in listOf(1 to "ParallaxPlayer", 2 to "RefractionPlayer", 0 to "NoAnimPlayer")) {
            panel.pick(position)
            assertEquals(position, script.anim.type)
            assertEquals(type, player.get(ed)!!.javaClass.simpleName)
        }
        panel.release(ViewIds.seekLevel, 70)
        assertEquals(70, script.anim.amplitude)
        assertEquals(70, field("amplitude"))
    }

    @Test
    fun focusEditsTheMaskAndRerunsThePipeline() {
        openEditor()
        val centre = { (sticker("SUBJECT").drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) } }
        val before = centre()
        click(ViewIds.ninthToolView)
        val started = shadowOf(ed).nextStartedActivityForResult
        assertEquals(BackgroundEditorActivity::class.java.name, started.intent.component!!.className)
        // paint the middle of the mask out and save
        val editor = Robolectric.buildActivity(BackgroundEditorActivity::class.java, started.intent).setup().get()
        editor.findViewById<View>(R.id.btnPaintOut).performClick()
        val view = editor.findViewById<View>(R.id.maskView)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.3f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_UP to 0.7f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width * x, view.height / 2f, 0))
        }
        editor.findViewById<View>(R.id.btnSave).performClick()
        // its result goes back to the editor, which reruns the default actions on the edited mask
        shadowOf(ed).receiveResult(started.intent, shadowOf(editor).resultCode, null)
        settle()
        assertNotEquals(before, centre())
    }

    @Test
    fun materialButtonOpensMaterialsAndItsGuideShowsOnce() {
        openEditor()
        val content = ed.findViewById<ViewGroup>(android.R.id.content)
        val guides = { (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<GuideView>() }
        for (tool in listOf(ViewIds.fifthToolView, ViewIds.sixthToolView, ViewIds.fourthToolView)) tool(tool)
        assertEquals(1, guides().size)
        assertEquals(ed.getString(R.string.guide_download_material), guides()[0].message.text.toString())
        ed.findViewById<View>(R.id.btnMaterial).performClick()
        assertEquals(MaterialActivity::class.java.name, shadowOf(ed).nextStartedActivity.component!!.className)
    }
}
