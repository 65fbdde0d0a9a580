/*
 * Runs the blur editor end to end under Robolectric. start() writes a test photo, opens
 * BlurActivity with creator type 2 as the home screen does, and waits until the subject and blur
 * stickers exist and subject.png is written. The tests then check the rendered background, that
 * each tool opens its panel, that each blur setting change writes subject.png again, and that
 * export hands a photo the size of the canvas to the result screen. Output files are read from the
 * config's output dir and count as written only once they decode.
 */
package judi.com.kottlinbase.ui.seg.blur

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.StickerView
import java.io.File
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.model.Blur
import judi.com.kottlinbase.ui.depper.ResultDetailActivity
import judi.com.kottlinbase.ui.depper.effect.ColorFragment
import judi.com.kottlinbase.ui.depper.effect.FlarePanelFragment
import judi.com.kottlinbase.ui.depper.effect.NoiseFragment
import judi.com.kottlinbase.ui.depper.effect.StickerFragment
import judi.com.kottlinbase.ui.remover.BackgroundEditorActivity
import judi.com.kottlinbase.ui.seg.effect.BlurFragment
import judi.com.kottlinbase.writeSubjectPhoto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlurActivityTest {

    @After
    fun tearDown() = Glide.tearDown()

    // Starts the blur editor as Home does after a pick, and waits for the first pipeline.
    private fun start(): BlurActivity {
        val app = RuntimeEnvironment.getApplication()
        val photo = writeSubjectPhoto(File(app.cacheDir, "photo.jpg"))
        val intent = Intent(app, BlurActivity::class.java)
            .putExtra("arg_uri_content", Uri.fromFile(photo).toString())
            .putExtra("arg_creator_type", 2)
        val activity = Robolectric.buildActivity(BlurActivity::class.java, intent).setup().get()
        val stickers = activity.findViewById<StickerView>(R.id.stikerView)
        // Allows a long wait because segmentation and the first renders are slow. Selecting both
        // stickers by name proves that both layers were added.
        assertTrue(idleUntil(90) { stickers.selectSticker("SUBJECT") && stickers.selectSticker("BLUR") && written(file(activity, "subject.png")) })
        return activity
    }

    // Saved whole: the renderers write their files on threads of their own.
    private fun written(file: File) = BitmapFactory.decodeFile(file.path) != null

    /**
     * config must already be set, so this is called only after start().
     */
    private fun file(activity: BlurActivity, name: String) = File(activity.config!!.outputDir, name)

    private fun tool(activity: BlurActivity, id: Int) {
        activity.findViewById<View>(R.id.toolsItem).findViewById<View>(id).performClick()
        // Idles the main looper so the fragment transaction started by the click has finished
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun segmentsThenRendersBackgroundAndForeground() {
        val activity = start()
        // The feather starts at 20; it is checked again after it is changed below.
        assertEquals(20, activity.script!!.featherSmooth)
        assertTrue(idleUntil { written(file(activity, "background.jpg")) })
        // No colour chosen: the background is the source photo, red subject on a blue field.
        val bg = BitmapFactory.decodeFile(file(activity, "background.jpg").path)
        // The thresholds leave room for JPEG loss: a red centre above 120 and a blue corner above
        // 200.
        assertTrue(Color.red(bg.getPixel(bg.width / 2, bg.height / 2)) > 120)
        assertTrue(Color.blue(bg.getPixel(5, 5)) > 200)
    }

    @Test
    fun toolsOpenTheirPanels() {
        val activity = start()
        // Each tool puts its panel in frmEditor, replacing the one shown before.
        val panels = mapOf(R.id.containerBlur to BlurFragment::class.java, R.id.containerFilter to ColorFragment::class.java,
            R.id.containerNoise to NoiseFragment::class.java, R.id.containerFlare to FlarePanelFragment::class.java,
            R.id.containerStiker to StickerFragment::class.java)
        for ((id, panel) in panels) {
            tool(activity, id)
            assertEquals(panel, activity.supportFragmentManager.findFragmentById(R.id.frmEditor)!!.javaClass)
        }
        // Focus leaves the editor for the background editor, passing it the mask path.
        tool(activity, R.id.containerFocus)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BackgroundEditorActivity::class.java.name, next.component!!.className)
        assertEquals(file(activity, "mask.jpg").path, next.getStringExtra("arg_path"))
    }

    @Test
    fun blurChangesRerenderTheBlur() {
        val activity = start()
        tool(activity, R.id.containerBlur)
        val panel = activity.supportFragmentManager.findFragmentById(R.id.frmEditor)!!.requireView()
        val subject = file(activity, "subject.png")
        // Each change redraws the blurred layer, which is saved again as subject.png.
        fun rerendered(change: () -> Unit) {
            // Waits for any pending write to finish, then deletes the file, so the next successful
            // decode can only come from a new write.
            assertTrue(idleUntil { written(subject) } && subject.delete())
            change()
            assertTrue(idleUntil { written(subject) })
        }
        fun seek(id: Int, value: Int) = panel.findViewById<SeekBar>(id).let {
            it.progress = value
            // The change is delivered through onStopTrackingTouch, as a finished drag would
            // deliver it.
            shadowOf(it).onSeekBarChangeListener.onStopTrackingTouch(it)
        }
        rerendered { seek(R.id.seekLevel, 80) }
        assertEquals(80, activity.script!!.blur.level)
        // Row 1 of the blur list is the circle type. Level 80 must survive the type change.
        rerendered {
            val list = panel.findViewById<RecyclerView>(R.id.recyclerView)
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }
        assertEquals(Blur.CIRCLE, activity.script!!.blur.type)
        assertEquals(80, activity.script!!.blur.level)
        rerendered { seek(R.id.seekFading, 30) }
        assertEquals(30, activity.script!!.fading.level)
        rerendered { seek(R.id.seekFeather, 60) }
        assertEquals(60, activity.script!!.featherSmooth)
    }

    @Test
    fun exportsThePhoto() {
        val activity = start()
        activity.findViewById<View>(R.id.btnExport).performClick()
        // Waits until a start is queued, without taking it off the queue.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ResultDetailActivity::class.java.name, next.component!!.className)
        val photo = activity.contentResolver.openInputStream(Uri.parse(next.getStringExtra("arg_uri")))!!.use { BitmapFactory.decodeStream(it) }
        val view = activity.findViewById<StickerView>(R.id.stikerView)
        // The exported photo has the sticker view's size, the whole edited canvas.
        assertEquals(view.width, photo.width)
        assertEquals(view.height, photo.height)
        // After an export, finishing returns RESULT_OK to the caller.
        activity.finish()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
