// Stand-in for ML Kit's input image (short names as the app writes them), which cannot be had
// here: b_2(bitmap).a() gives the image that the segmenter stand-in reads.
package c.b.b.d.a

import android.graphics.Bitmap

class b_2(internal val bitmap: Bitmap) {
    fun a() = this
}
