// Stand-in for ML Kit's SelfieSegmenterOptions and their builder: the detector mode, and whether
// the mask comes at the model's raw size.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(internal val rawSizeMask: Boolean) {
    class Builder {
        private var rawSizeMask = false

        /**
         * The mode is ignored here; real ML Kit uses it.
         */
        fun setDetectorMode(detectorMode: Int) = this

        fun enableRawSizeMask() = apply { rawSizeMask = true }

        fun build() = SelfieSegmenterOptions(rawSizeMask)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
