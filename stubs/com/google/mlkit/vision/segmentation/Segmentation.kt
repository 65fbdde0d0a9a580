// Stand-in for ML Kit's Segmentation entry point: getClient(options) gives the segmenter client.
package com.google.mlkit.vision.segmentation

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions) = Segmenter(options)
}
