// Stand-in for ML Kit's selfie segmenter client, which cannot be had here. process(image) computes
// a confidence mask from the image's own pixels on a worker thread: the mean colour of the border
// is taken as the background, and each pixel scores by its colour distance to it (0 = background,
// 1 = subject at a distance of `fullDistance` or more).
package com.google.mlkit.vision.segmentation

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class Segmenter(private val options: SelfieSegmenterOptions) {
    private val fullDistance = 100f
    // the longer side of the raw size mask, the model's input size
    private val rawSize = 256

    fun process(image: InputImage): Task<SegmentationMask> = Tasks.call(Executor { Thread(it).start() }) { mask(image.bitmap) }

    private fun mask(source: Bitmap): SegmentationMask {
        val scale = if (options.rawSizeMask) min(1f, rawSize.toFloat() / max(source.width, source.height)) else 1f
        val width = max(1, (source.width * scale).roundToInt())
        val height = max(1, (source.height * scale).roundToInt())
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(source, width, height, true) else source
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        var red = 0f
        var green = 0f
        var blue = 0f
        var count = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    val p = pixels[y * width + x]
                    red += Color.red(p)
                    green += Color.green(p)
                    blue += Color.blue(p)
                    count++
                }
            }
        }
        red /= count
        green /= count
        blue /= count
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        for (p in pixels) {
            val dr = Color.red(p) - red
            val dg = Color.green(p) - green
            val db = Color.blue(p) - blue
            buffer.putFloat(min(1f, sqrt(dr * dr + dg * dg + db * db) / fullDistance))
        }
        buffer.rewind()
        return SegmentationMask(buffer, width, height)
    }
}
