/*
 * Scales bitmaps by drawing them into a freshly allocated bitmap of the target size.
 */
package app.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

object BitmapUtils {

    /**
     * Always a new ARGB_8888 bitmap, even at the same size, so the caller may recycle the source.
     */
    fun getResizedBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // A null source rect stretches the whole bitmap to the target, so the aspect ratio is not
        // kept; the filter flag smooths the scaling.
        Canvas(resized).drawBitmap(bitmap, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        return resized
    }
}
