// Stand-in for GPUImage's rendering, which needs OpenGL ES that these machines lack: a Robolectric
// shadow of GPUImage under which a filter leaves the image as it is (the filters still run their
// own code up to the GL calls).
package jp.co.cyberagent.android.gpuimage

import android.content.Context
import android.graphics.Bitmap
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.internal.DoNotInstrument

// Not instrumented itself, though its package is.
@DoNotInstrument
@Implements(GPUImage::class)
class ShadowGPUImage {

    // The real constructor refuses a device without OpenGL ES 2.
    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setFilter(filter: GPUImageFilter) {}

    // A copy, since callers recycle the input once they have the result.
    @Implementation
    fun getBitmapWithFilterApplied(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
}
