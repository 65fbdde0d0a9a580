/*
 * Checks VideoEncoder: how computeOutputSize scales, and a full encode through a Robolectric codec
 * into MediaStore. The callback given to startEncoding runs each time the encoder wants another
 * frame; the test answers with a frame until the fourth request, then stops and reads the written
 * file back.
 */
package judi.com.kottlinbase.encoder

import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class VideoEncoderTest {

    /**
     * Removes the registered codec so other tests start with none.
     */
    @After
    fun tearDown() = ShadowMediaCodec.clearCodecs()

    @Test
    fun outputSizeKeepsRatioWithLongSideByModeOnEvenSides() {
        // 1080 by 1920 in mode 1 scales the long side to 1280, giving 1080 * 1280 / 1920 = 720. In
        // mode 2 the long side is 720, and 1000 * 720 / 1920 = 375, kept even as 374.
        assertArrayEquals(intArrayOf(720, 1280), VideoEncoder.computeOutputSize(1080, 1920, 1))
        assertArrayEquals(intArrayOf(720, 374), VideoEncoder.computeOutputSize(1920, 1000, 2))
    }

    @Test
    fun framesAreRequestedUntilStopThenTheVideoIsSavedUnderDcim() {
        // Bytes in a 64 by 48 frame at one and a half bytes per pixel: 4608.
        val frameBytes = 64 * 48 * 3 / 2
        // A codec that passes each frame through as one sample.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output -> output.put(input) })
        val context = RuntimeEnvironment.getApplication()
        var done = ""
        val encoder = VideoEncoder(context, object : VideoEncoder.VideoEncoderCallback {
            override fun onEncodingComplete(uri: Uri?, path: String) { done = "$uri $path" }
            override fun onEncodingError(message: String?) { done = "error $message" }
        })
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        var requested = 0
        encoder.startEncoding(64, 48, "Deeper", "clip.mp4") { if (++requested < 4) encoder.queueFrame(frame) else encoder.stopEncoding() }
        // The first frame is queued by hand. Each later request from the callback queues another,
        // until the fourth stops the encoder, so four frames are written.
        encoder.queueFrame(frame)
        assertEquals(4, requested)
        // The completion path is relative to the storage root: DCIM, then the given folder and
        // file name.
        assertEquals("DCIM/Deeper/clip.mp4", done.substringAfter(' '))
        val uri = Uri.parse(done.substringBefore(' '))
        assertEquals("video/mp4", context.contentResolver.getType(uri))
        // Four frames, each written whole.
        assertEquals(4 * frameBytes, context.contentResolver.openInputStream(uri)!!.use { it.readBytes().size })
    }
}
