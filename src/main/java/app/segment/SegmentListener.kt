/*
 * Receives a finished mask, or an error with a numeric flag.
 */
package app.segment

import android.graphics.Bitmap

interface SegmentListener {

    fun onMaskReady(mask: Bitmap?)

    fun onSegmentError(exception: Exception?, flagId: Int)
}
