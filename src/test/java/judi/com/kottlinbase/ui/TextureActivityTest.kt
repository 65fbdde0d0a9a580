/*
 * Drives TextureActivity over files placed in device folders. start writes two dust photos and a
 * texture photo under the texture folder, opens the screen, and waits until its StickerView holds
 * the texture and bg stickers. The dust test copies textures into dust_final under names built
 * from the chosen options. The LUT test writes LUT images and checks for one thumbnail per LUT.
 * withDeviceFolder removes any folder a test created, and tearDown clears Glide.
 */
package judi.com.kottlinbase.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import com.xiaopo.flying.sticker.StickerView
import java.io.File
import judi.com.kottlinbase.idleUntil
import judi.com.kottlinbase.withDeviceFolder
import judi.com.kottlinbase.writeJpeg
import judi.com.kottlinbase.writeSubjectPhoto
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextureActivityTest {

    @After
    fun tearDown() = Glide.tearDown()

    private fun start(texture: File): TextureActivity {
        val dust = File(texture, "dust")
        writeSubjectPhoto(File(dust, "a.jpg"))
        // Two dust photos of different sizes. The order they come in is not fixed, so the test
        // reads which one is shown first.
        writeSubjectPhoto(File(dust, "b.jpg"), 200, 200)
        writeSubjectPhoto(File(texture, "sample-texture-unsplash (1).jpg"))
        val activity = Robolectric.buildActivity(TextureActivity::class.java).setup().get()
        val stickers = activity.findViewById<StickerView>(R.id.stickerView)
        assertTrue(idleUntil { stickers.selectSticker("texture") && stickers.selectSticker("bg") })
        return activity
    }

    @Test
    fun dustCopiesEachTextureUnderItsOptions() = withDeviceFolder("/sdcard/DCIM/texture") { texture ->
        val activity = start(texture)
        val info = activity.findViewById<TextView>(R.id.tvInfo)
        // The info text reads position/total -- name; if the prefix is missing, first is empty and
        // the next check fails.
        val first = info.text.toString().substringAfter("0/2 -- ", "")
        assertTrue(first == "a.jpg" || first == "b.jpg")
        activity.findViewById<CheckBox>(R.id.cb20).isChecked = true
        activity.findViewById<RadioButton>(R.id.rbMode2).isChecked = true
        val dust = activity.findViewById<Button>(R.id.btnDust)
        dust.performClick()
        val second = if (first == "a.jpg") "b.jpg" else "a.jpg"
        assertTrue(idleUntil { info.text == "1/2 -- $second" })
        // With box 20 checked and mode 2 chosen, the copy is named x_20_2_0_ plus the file name
        // and holds the same bytes as the source.
        val copy = File(texture, "dust_final/x_20_2_0_$first")
        assertArrayEquals(File(texture, "dust/$first").readBytes(), copy.readBytes())
        // The boxes start cleared for each texture; the mode stays.
        assertFalse(activity.findViewById<CheckBox>(R.id.cb20).isChecked)
        dust.performClick()
        // After the last texture the button is disabled, and that is what the wait watches for.
        assertTrue(idleUntil { !dust.isEnabled })
        // The second name has 1 where the first had 20, since the boxes were cleared, and keeps
        // the 2 of the mode.
        assertTrue(File(texture, "dust_final/x_1_2_0_$second").exists())
    }

    @Test
    fun lutThumbsAreWrittenForEachLut() = withDeviceFolder("/sdcard/DCIM") { dcim ->
        val activity = start(File(dcim, "texture"))
        // Scoped at DCIM because both the texture and detector folders live under it.
        val detector = File(dcim, "detector")
        writeSubjectPhoto(File(detector, "square_img.jpg"), 100, 100)
        // 512 by 512 gray images serve as LUTs in a Kreator folder; the thumbnails go to the
        // sibling folder with _thumb added.
        val lut = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        writeJpeg(File(detector, "lut/Kreator/warm.jpg"), lut)
        writeJpeg(File(detector, "lut/Kreator/cold.jpg"), lut)
        activity.findViewById<Button>(R.id.btnLutThumb).performClick()
        val thumbs = File(detector, "lut/Kreator_thumb")
        assertTrue(idleUntil { File(thumbs, "thumb_warm.jpg").length() > 0 && File(thumbs, "thumb_cold.jpg").length() > 0 })
        // Exactly the two thumbnails and nothing else.
        assertEquals(2, thumbs.list()!!.size)
    }
}
