// Stand-in for the Bitmap functions of OpenCV's Android Utils, whose natives the JVM build of
// OpenCV lacks: a Robolectric shadow of Utils that copies the pixels in Kotlin.
package org.opencv.android

import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.internal.DoNotInstrument

// Not instrumented itself, though its package is.
@DoNotInstrument
@Implements(Utils::class)
class ShadowUtils {

    companion object {

        // The bitmap becomes a CV_8UC4 RGBA Mat of its size.
        @JvmStatic
        @Implementation
        fun bitmapToMat(bmp: Bitmap, mat: Mat) {
            val pixels = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            val rgba = ByteArray(pixels.size * 4)
            for (i in pixels.indices) {
                rgba[i * 4] = (pixels[i] shr 16).toByte()
                rgba[i * 4 + 1] = (pixels[i] shr 8).toByte()
                rgba[i * 4 + 2] = pixels[i].toByte()
                rgba[i * 4 + 3] = (pixels[i] ushr 24).toByte()
            }
            mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
            mat.put(0, 0, rgba)
        }

        // A CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size is written
        // into the bitmap, as the native code does even when the bitmap is immutable.
        @JvmStatic
        @Implementation
        fun matToBitmap(mat: Mat, bmp: Bitmap) {
            val cn = mat.channels()
            val data = ByteArray(mat.rows() * mat.cols() * cn)
            mat.get(0, 0, data)
            val pixels = IntArray(mat.rows() * mat.cols()) { i ->
                val r = data[i * cn].toInt() and 0xff
                val g = if (cn == 1) r else data[i * cn + 1].toInt() and 0xff
                val b = if (cn == 1) r else data[i * cn + 2].toInt() and 0xff
                val a = if (cn == 4) data[i * cn + 3].toInt() and 0xff else 0xff
                (a shl 24) or (r shl 16) or (g shl 8) or b
            }
            val out = if (bmp.isMutable) bmp else Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)
            out.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
            if (out !== bmp) {
                // setPixels refuses an immutable bitmap; copyPixelsFromBuffer does not.
                val buffer = ByteBuffer.allocate(out.byteCount)
                out.copyPixelsToBuffer(buffer)
                buffer.rewind()
                bmp.copyPixelsFromBuffer(buffer)
            }
        }
    }
}
