package judi.com.kottlinbase.ui.depper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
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
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.model.Marerial
import judi.com.kottlinbase.ui.base.GuideDialog
import judi.com.kottlinbase.ui.base.ProgressDialog
import judi.com.kottlinbase.ui.depper.effect.ColorFragment
import judi.com.kottlinbase.ui.depper.effect.ColorPackDownloadFragment
import judi.com.kottlinbase.ui.depper.effect.NoiseFragment
import judi.com.kottlinbase.ui.depper.effect.StickerFragment
import judi.com.kottlinbase.ui.home.HomeActivity
import judi.com.kottlinbase.writeSubjectPhoto
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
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
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var storage: File

    @Before
    fun setUp() {
        storage = tmp.newFolder("storage")
        System.setProperty("storage.root", storage.path)
    }

    @After
    fun tearDown() {
        Glide.tearDown()
        System.clearProperty("storage.root")
    }

    /** Opens the editor as Home does and waits until the first pipeline has drawn its layers. */
    private fun openEditor(): DepperActivity {
        val photo = writeSubjectPhoto(File(tmp.root, "photo.jpg"))
        val intent = Intent(app, DepperActivity::class.java)
            .putExtra("arg_uri_content", photo.path).putExtra("arg_creator_type", 1)
        val activity = Robolectric.buildActivity(DepperActivity::class.java, intent).setup().get()
        assertTrue("segmented", idleUntil(90) { layers(activity).containsAll(listOf("BLUR", "SUBJECT")) && !busy() })
        return activity
    }

    private fun busy() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    private fun settle() = assertTrue("pipeline done", idleUntil(60) { !busy() })

    private fun stickers(activity: DepperActivity): List<c_2> {
        val field = StickerView::class.java.getDeclaredField("layers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(activity.findViewById(R.id.stikerView)) as List<c_2>).toList()
    }

    private fun layers(activity: DepperActivity) = stickers(activity).map { it.name }

    private fun sticker(activity: DepperActivity, name: String) = stickers(activity).first { it.name == name }

    private fun drawableOf(activity: DepperActivity, name: String) = sticker(activity, name).drawable

    private fun tool(activity: DepperActivity, id: Int): Fragment {
        // the panels reuse some ids (containerFading), so the tool is looked up in the tools bar
        activity.findViewById<View>(R.id.toolsItem).findViewById<View>(id).performClick()
        idleUntil(2) { false }
        return activity.supportFragmentManager.findFragmentById(R.id.frmEditor)!!
    }

    private fun pick(panel: Fragment, position: Int) {
        val list = panel.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        list.scrollToPosition(position)
        idleUntil(1) { false }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun release(panel: Fragment, barId: Int, value: Int) {
        val bar = panel.requireView().findViewById<SeekBar>(barId)
        bar.progress = value
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    private fun items(panel: Fragment) = panel.requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter!!.itemCount

    private fun image(file: File, color: Int): File {
        val bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(if (file.name.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 95, it) }
        return file
    }

    private fun zip(file: File, vararg entries: File) = ZipOutputStream(file.outputStream()).use { out ->
        for (entry in entries) {
            out.putNextEntry(ZipEntry(entry.name))
            entry.inputStream().use { it.copyTo(out) }
        }
    }

    private fun visible(panel: Fragment, id: Int) = panel.requireView().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun blurPanelsChangeTheScriptAndRerunTheBlur() {
        val activity = openEditor()
        val panel = tool(activity, ViewIds.firstToolView)
        assertTrue(panel is judi.com.kottlinbase.ui.seg.effect.BlurFragment)
        val list = panel.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        assertEquals(10, list.adapter!!.itemCount)
        // the current type (DEF, first) is marked with the option icon
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgOption).visibility)
        // the level carries over to the new type; subject and blur are drawn again
        release(panel, ViewIds.seekLevel, 30)
        settle()
        assertEquals(30, activity.script!!.blur.level)
        val oldBlur = drawableOf(activity, "BLUR")
        val oldSubject = drawableOf(activity, "SUBJECT")
        pick(panel, 1)
        settle()
        assertEquals(Blur.CIRCLE, activity.script!!.blur.type)
        assertEquals(30, activity.script!!.blur.level)
        assertNotSame(oldBlur, drawableOf(activity, "BLUR"))
        assertNotSame(oldSubject, drawableOf(activity, "SUBJECT"))
        // tapping the current item opens the options: fading and feather bars
        pick(panel, 1)
        idleUntil(1) { false }
        assertTrue(visible(panel, ViewIds.containerOption))
        assertTrue(visible(panel, ViewIds.containerFading))
        release(panel, ViewIds.seekFading, 40)
        settle()
        release(panel, ViewIds.seekFeather, 20)
        settle()
        assertEquals(40, activity.script!!.fading.level)
        assertEquals(20, activity.script!!.featherSmooth)
        // Blur plus: its duration bar sets the fading level; the fading panel's bar too
        val plus = tool(activity, ViewIds.secondToolView)
        assertTrue(plus is judi.com.kottlinbase.ui.depper.effect.BlurFragment)
        release(plus, ViewIds.seekDuration, 60)
        settle()
        assertEquals(60, activity.script!!.fading.level)
        val fading = tool(activity, ViewIds.thirdToolView)
        assertEquals(60, fading.requireView().findViewById<SeekBar>(ViewIds.seekLevel).progress)
        release(fading, ViewIds.seekLevel, 70)
        settle()
        assertEquals(70, activity.script!!.fading.level)
    }

    @Test
    fun colourPanelDownloadsAPackAndAppliesItsColours() {
        val packDir = File(storage, "bucket.example/depper/color/Film").apply { mkdirs() }
        image(File(packDir, "banner.jpg"), Color.GREEN)
        zip(File(packDir, "lut.zip"), image(File(tmp.root, "lut_a.png"), Color.RED), image(File(tmp.root, "lut_b.png"), Color.BLUE))
        val activity = openEditor()
        val panel = tool(activity, ViewIds.fourthToolView)
        idleUntil(5) { items(panel) == 3 }
        // the bundled list: Basic, Film, Warm; Film is not on disk yet, so its download opens
        pick(panel, 1)
        idleUntil(5) { false }
        val dialog = activity.supportFragmentManager.findFragmentByTag("DownloadColorDialog") as ColorPackDownloadFragment
        val banner = dialog.requireView().findViewById<ImageView>(ViewIds.imgBanner)
        assertTrue("banner", idleUntil(10) { (banner.drawable as? BitmapDrawable)?.bitmap?.let { Color.green(it.getPixel(it.width / 2, it.height / 2)) > 200 } == true })
        val button = dialog.requireView().findViewById<Button>(ViewIds.btnDownload)
        button.performClick()
        assertTrue("downloaded", idleUntil(10) { button.text == activity.getString(android.R.string.ok) })
        assertEquals(setOf("lut_a.png", "lut_b.png"), File(activity.filesDir, "color/Film").list()!!.toSet())
        button.performClick()
        idleUntil(1) { false }
        assertTrue(dialog.isRemoving || !dialog.isAdded)
        // now on disk: the pack lists its colours (none first); picking one applies it to BG and FG
        pick(panel, 1)
        assertTrue(idleUntil(5) { items(panel) == 3 })
        val oldBlur = drawableOf(activity, "BLUR")
        val oldSubject = drawableOf(activity, "SUBJECT")
        pick(panel, 2)
        settle()
        assertTrue(activity.script!!.colorPattern.startsWith(File(activity.filesDir, "color/Film/lut_").path))
        assertNotSame(oldBlur, drawableOf(activity, "BLUR"))
        assertNotSame(oldSubject, drawableOf(activity, "SUBJECT"))
        // back returns to the packs; the level bar sets the filter level
        activity.onBackPressed()
        idleUntil(1) { false }
        assertEquals("Basic", (panel as ColorFragment).items[0].name)
        release(panel, ViewIds.seekLevel, 55)
        settle()
        assertEquals(55, activity.script!!.filterLevel)
        // a pack missing from storage: the fetch fails with a toast
        pick(panel, 2)
        idleUntil(2) { false }
        val warm = activity.supportFragmentManager.findFragmentByTag("DownloadColorDialog") as ColorPackDownloadFragment
        warm.requireView().findViewById<Button>(ViewIds.btnDownload).performClick()
        assertTrue("toast", idleUntil(10) { ShadowToast.getTextOfLatestToast()?.contains("does not exist") == true })
    }

    @Test
    fun noiseAndFlarePanelsAddAndRemoveScreenLayers() {
        image(File(storage, "app-bucket.example/depper/noise").apply { mkdirs() }.resolve("grain.png"), Color.GRAY)
        val flare = image(File(storage, "storage.example/depper/flare").apply { mkdirs() }.resolve("glow.png"), Color.YELLOW)
        // Home caches the lists; the flare is already on disk from an earlier session
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(idleUntil(10) { listOf("noise", "flare").all { File(app.filesDir, "data/$it.json").exists() } })
        flare.copyTo(File(app.filesDir, "flare/glow.png"))
        val activity = openEditor()
        // noise: none first, then the item not on disk, which downloads and is applied
        val noise = tool(activity, ViewIds.fifthToolView) as NoiseFragment
        assertTrue(idleUntil(5) { items(noise) == 2 })
        assertTrue(noise.items[0].isNone())
        pick(noise, 1)
        assertEquals(Marerial.DOWNLOADING, noise.items[1].state())
        assertTrue(idleUntil(10) { "NOISE" in layers(activity) })
        val local = File(activity.filesDir, "noise/grain.png")
        assertTrue(local.exists())
        assertEquals(local.path, activity.script!!.noisePath)
        assertTrue(sticker(activity, "NOISE") is b_2)
        // the current item opens its bar, which sets the layer's alpha
        pick(noise, 1)
        idleUntil(1) { false }
        noise.requireView().findViewById<SeekBar>(ViewIds.seekLevel).progress = 40
        assertEquals(102, sticker(activity, "NOISE").alpha)
        activity.onBackPressed()
        idleUntil(1) { false }
        pick(noise, 0)
        assertFalse("NOISE" in layers(activity))
        // flare: the item on disk is applied at once; none removes it
        val flares = tool(activity, ViewIds.sixthToolView)
        assertTrue(idleUntil(5) { items(flares) == 2 })
        pick(flares, 1)
        assertTrue(idleUntil(10) { "FLARE" in layers(activity) })
        assertEquals(File(activity.filesDir, "flare/glow.png").path, activity.script!!.flarePath)
        assertTrue(sticker(activity, "FLARE") is b_2)
        pick(flares, 0)
        assertFalse("FLARE" in layers(activity))
    }

    @Test
    fun stickerPanelDownloadsAPackAndLayersItAroundTheSubject() {
        val parts = listOf("b_16_2_0_far.png", "b_16_2_0_near.png", "f_16_2_0_front.png").map { image(File(tmp.root, it), Color.CYAN) }
        zip(File(storage, "app-bucket.example/depper/sticker/Leaf").apply { mkdirs() }.resolve("files.zip"), *parts.toTypedArray())
        val activity = openEditor()
        val panel = tool(activity, ViewIds.seventhToolView)
        // the bundled packs after the none entry: Bubble, Leaf, ProSnow; Leaf downloads first
        assertTrue(idleUntil(5) { items(panel) == 4 })
        pick(panel, 2)
        assertTrue(idleUntil(30) { "sticker_f_16_2_0_front.png" in layers(activity) && !busy() })
        assertEquals(File(activity.filesDir, "stiker/Leaf").path, activity.script!!.stikerPath)
        val names = layers(activity)
        val far = names.indexOf("sticker_b_16_2_0_far.png")
        val near = names.indexOf("sticker_b_16_2_0_near.png")
        assertTrue(names.toString(), names.indexOf("BLUR") < minOf(far, near) && maxOf(far, near) < names.indexOf("SUBJECT")
                && names.indexOf("SUBJECT") < names.indexOf("sticker_f_16_2_0_front.png"))
        assertEquals(setOf(-0.5f, 0f), setOf(sticker(activity, names[far]).parallax, sticker(activity, names[near]).parallax))
        assertEquals(1f, sticker(activity, "sticker_f_16_2_0_front.png").parallax)
        // the current pack lists its own files; picking one selects that sticker, the guide shows once
        pick(panel, 2)
        idleUntil(1) { false }
        assertEquals(3, items(panel))
        ShadowDialog.getLatestDialog().dismiss()
        pick(panel, 1)
        idleUntil(1) { false }
        val chosen = "sticker_" + File((panel as StickerFragment).items[1].thumb).name
        assertEquals(chosen, StickerView::class.java.getDeclaredField("selected").apply { isAccessible = true }.get(activity.findViewById(R.id.stikerView)))
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is GuideDialog })
        // back returns to the packs; the none entry clears the pack's layers
        activity.onBackPressed()
        idleUntil(1) { false }
        assertEquals("Leaf", panel.items[2].name)
        pick(panel, 0)
        assertTrue(idleUntil(10) { layers(activity).none { it.startsWith("sticker_") } && !busy() })
    }
}
