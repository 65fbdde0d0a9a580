// Stand-in for ML Kit's InputImage, which cannot be had here: it holds the bitmap that the
// segmenter stand-in reads.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /**
         * rotationDegrees is ignored here; real ML Kit applies it.
         */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
