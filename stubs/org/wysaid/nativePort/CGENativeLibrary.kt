// Stand-in for CGE's native filter library, which cannot be had here: a plain stand-in whose
// effects leave the image as it is, so it never loads images through the callback.
package org.wysaid.nativePort

import android.graphics.Bitmap

object CGENativeLibrary {

    // The image-loading callback CGE asks for images its effects name.
    interface LoadImageCallback

    fun setLoadImageCallback(callback: LoadImageCallback, arg: Any?) {}

    fun cgeFilterImage_MultipleEffects(bitmap: Bitmap, config: String, intensity: Float): Bitmap = bitmap
}
