/*
 * Robolectric tests of TestActivity's fill and run buttons, working on JPEGs written into the
 * device folder that withDeviceFolder passes in. start() writes the flood-fill picture, builds the
 * activity and waits for its image view to show something. The fill test counts white pixels in
 * the shown bitmap. The run test writes a mask and an input, waits for a DONE toast and checks the
 * files left in the rm folder.
 */
package judi.com.kottlinbase.ui.test

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.withDeviceFolder
import judi.com.kottlinbase.writeJpeg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {

    /**
     * Clears Glide's shared instance after each test, so the next activity starts with a new one.
     */
    @After
    fun tearDown() = Glide.tearDown()

    private fun plain(w: Int, h: Int, color: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Writes a 300x240 grey floodfill.jpg before the activity is set up, then fails the test
     * unless idleUntil sees the image view get a drawable.
     */
    private fun start(detector: File): TestActivity {
        writeJpeg(File(detector, "1627030089477/floodfill.jpg"), plain(300, 240, Color.rgb(90, 90, 90)))
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val image = activity.findViewById<ImageView>(R.id.imageView)
        assertTrue(idleUntil { image.drawable != null })
        return activity
    }

    @Test
    fun fillFloodsAroundAPointAndShowsTheTime() = withDeviceFolder("/sdcard/DCIM/detector") { detector ->
        val activity = start(detector)
        activity.findViewById<TextView>(R.id.btnFill).performClick()
        // matches needs the whole text to fit: digits, a space, ms and a trailing space.
        assertTrue(activity.findViewById<TextView>(R.id.textView).text.matches(Regex("\\d+ ms ")))
        val shown = (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(shown.width * shown.height).also { shown.getPixels(it, 0, shown.width, 0, 0, shown.width, shown.height) }
        // A disc of radius 100 round the seed turns white, at least its quarter in a corner.
        val white = pixels.count { it == Color.WHITE }
        // A quarter of a radius-100 disc is about 7854 pixels, so 7000 leaves some margin. Staying
        // below the full count shows the picture did not turn all white.
        assertTrue("$white", white > 7000 && white < pixels.size)
    }

    @Test
    fun runCropsTheLargestRegion() = withDeviceFolder("/sdcard/DCIM/detector") { detector ->
        val activity = start(detector)
        // Two white boxes: 96x64 at (16,32), area 6144, and 32x32 at (200,160), area 1024. The
        // 96x64 crop size checked below picks the larger one.
        val mask = plain(320, 240, Color.BLACK)
        Canvas(mask).apply {
            val paint = Paint().apply { color = Color.WHITE }
            drawRect(16f, 32f, 112f, 96f, paint)
            drawRect(200f, 160f, 232f, 192f, paint)
        }
        writeJpeg(File(detector, "rm/mask.jpg"), mask)
        writeJpeg(File(detector, "1627030089477/input.jpg"), plain(320, 240, Color.RED))
        activity.findViewById<TextView>(R.id.btnRun).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "DONE" })
        val rm = File(detector, "rm")
        for (name in listOf("mask_THRESH.jpg", "bound.jpg", "restore.jpg")) {
            assertEquals(name, 320, BitmapFactory.decodeFile(File(rm, name).path).width)
        }
        val crop = BitmapFactory.decodeFile(File(rm, "submat.jpg").path)
        assertEquals(96, crop.width)
        assertEquals(64, crop.height)
        // (48,32) is the crop's centre; a red channel above 200 fits the solid red input.
        assertTrue(Color.red(crop.getPixel(48, 32)) > 200)
        // a mask with no region: nothing to crop, and the run still ends
        File(rm, "submat.jpg").delete()
        writeJpeg(File(rm, "mask.jpg"), plain(320, 240, Color.BLACK))
        // Clears the first run's DONE, so the wait below sees only the second run's toast.
        ShadowToast.reset()
        activity.findViewById<TextView>(R.id.btnRun).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "DONE" })
        assertFalse(File(rm, "submat.jpg").exists())
    }
}
