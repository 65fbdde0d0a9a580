// Stand-in for ML Kit's SegmentationMask: the confidence buffer, one float per pixel in rows, and
// its width and height.
package com.google.mlkit.vision.segmentation

import java.nio.ByteBuffer

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
