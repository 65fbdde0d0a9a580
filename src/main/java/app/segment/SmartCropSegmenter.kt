/*
 * Segments an image in two passes. The first mask is thresholded, and the bounding box of its
 * largest outer contour is padded by 3% per side. The original bitmap is cropped to that box and
 * segmented again. The second mask runs through the inherited grabCut step, and onGraphCutFinished
 * pastes the result into a black canvas of the full image size at cropRect. segmentBitmap and
 * startCropping set cropRect and the image size, and onGraphCutFinished reads them later, so one
 * instance handles one image at a time.
 */
package app.segment

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.Executors
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class SmartCropSegmenter(context: Context, dir: String): MlSegmenter(context, dir){
    /**
     * Stays null when the first mask has no contour, which sends onGraphCutFinished to the base
     * version.
     */
    private var cropRect:Rect? = null
    /**
     * Size of the bitmap the first pass ran on, used as the final mask's canvas size.
     */
    private var imageWidth:Int = 0
    private var imageHeight:Int = 0

    /*
    * find a crop rect from the first mask
    ** then segment the cropped image again
     */
    private fun startCropping(buff:ByteBuffer, cols:Int, rows:Int,  bitmap: Bitmap) {
        val cropAndSegmentTask = Runnable(){
            startTime = System.currentTimeMillis()
            (buff as Buffer).rewind()
            val matMaskMl = Mat(rows, cols, CvType.CV_8UC1)
            for (y in 0 until rows){
                for(x in 0 until cols){
                    val score:Float = buff.getFloat()
                    // Scores in 0..1 become 0..255, e.g. 0.5 gives 127.5.
                    val cc = remap(score, 0.0f, 1f, 0.0f, 255f)
                    matMaskMl.put(y, x,  *doubleArrayOf(cc.toDouble()))
                }
            }
            // Resized to the bitmap so contour coordinates, and the crop rect, are in bitmap
            // pixels.
            Imgproc.resize(matMaskMl,matMaskMl, Size(bitmap.width.toDouble(),bitmap.height.toDouble()))
            // Any value above 10, a score of about 0.04, counts as foreground.
            Imgproc.threshold(matMaskMl,matMaskMl, 10.0, 255.0, Imgproc.THRESH_BINARY)
            // find contours
            var contours: MutableList<MatOfPoint> = ArrayList<MatOfPoint>()
            var hierarchy = Mat()
            Imgproc.findContours(matMaskMl, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            // Keeps the contour with the largest bounding-box area, not the largest contour area.
            for (contour in contours) {
                var rect = Imgproc.boundingRect(contour)
                if(cropRect==null||cropRect!!.area()<rect.area())
                    cropRect = rect
            }
            contours.clear()
            hierarchy.release()

            if (cropRect == null) {
                // No contour: the buffer was read to its end above, and runGraphCut rewinds it.
                runGraphCut(buff, cols, rows, bitmap)
                return@Runnable
            }
            // An empty box falls back to the whole bitmap; otherwise each side grows by 3% of the
            // box size, clamped to the mask, e.g. x 100 and width 200 on a 320-wide mask give left
            // 94 and right 306.
            if (cropRect!!.empty()) {
                cropRect = Rect(Point(0.0, 0.0), Point(bitmap.width.toDouble(), bitmap.height.toDouble()))
            } else {
                // get crop rect
                cropRect = cropRect!!.let { c ->
                    val s1 = Math.max(0.0, c.tl().x - c.width * 0.03f)
                    val s2 = Math.max(0.0, c.tl().y - c.height * 0.03f)
                    val tl = Point(s1, s2)
                    val e1 = Math.min(matMaskMl.width().toDouble(), c.br().x + c.width * 0.03f)
                    val e2 = Math.min(matMaskMl.height().toDouble(), c.br().y + c.height * 0.03f)
                    val br = Point(e1, e2)
                    return@let Rect(tl, br)
                }
            }
            val originMat = Mat()
            Utils.bitmapToMat(bitmap, originMat)
            bitmap.recycle()
            var cropped = originMat.submat(cropRect)
            matMaskMl.release()
            // cropped is a submat view with its own reference to the pixel data, so releasing
            // originMat does not free the region before matToBitmap copies it.
            originMat.release()
            val croppedBmp: Bitmap = Bitmap.createBitmap(cropped.width(), cropped.height(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(cropped, croppedBmp)
            cropped.release()
            Log.d(TAG, ": smart crop time ${System.currentTimeMillis() - startTime}ms")
            // segment the cropped image
            val inputImage = InputImage.fromBitmap(croppedBmp, 0)
            startTime = System.currentTimeMillis()
            segmenter!!.run {
                this.process(inputImage)
                    .addOnSuccessListener {
                        Log.d(TAG, "segment final : ${System.currentTimeMillis() - startTime} ms")
                        // The crop's size travels on as width and height, and onGraphCutFinished
                        // relies on it.
                        runGraphCut(it.buffer, it.width, it.height, croppedBmp)
                    }
                    .addOnFailureListener {
                        Log.d(TAG, "segment failed: $it")
                        segmentListener?.onSegmentError(it, 999)
                    }
            }
        }
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(cropAndSegmentTask)
        // The worker ends once its one task is done.
        executor.shutdown()
    }

    override fun onGraphCutFinished(matMaskGrap: Mat, width: Int, height: Int) {
        // Only the two-pass route sets cropRect; the no-contour route falls back to the base
        // method.
        if(cropRect!=null&&imageWidth>0&&imageHeight>0){
            val matForCrop = Mat(imageHeight, imageWidth, CvType.CV_8UC1, Scalar(0.0))
            // width and height equal cropRect's size, so the resized mask exactly fills the region
            // view of matForCrop; copyTo writes through it, and pixels outside stay 0.
            Imgproc.resize(matMaskGrap, matMaskGrap, Size(width.toDouble(), height.toDouble()))
            matMaskGrap.copyTo(Mat(matForCrop,cropRect))
            matMaskGrap.release()
            Imgproc.medianBlur(matForCrop, matForCrop, 21)
            Imgcodecs.imwrite(maskFile.path, matForCrop)
            matForCrop.release()
            matMaskGrap.release()
            segmentListener?.onMaskReady(null)
        }else{
            super.onGraphCutFinished(matMaskGrap, width, height)
        }
    }

    override fun segmentBitmap(bitmap: Bitmap?, segmentListener: SegmentListener) {
        // Cleared so a rect from an earlier image is never reused.
        cropRect = null
        this.segmentListener = segmentListener
        if(bitmap==null){
            segmentListener.onSegmentError(null, 0)
            return
        }
        if (segmenter == null) {
            segmentListener.onSegmentError(null, 0)
            return
        }
        // Taken from the bitmap the first mask is resized to in startCropping.
        imageWidth = bitmap.width
        imageHeight = bitmap.height
        var inputBitmap = bitmap
        if(bitmap.config != Bitmap.Config.ARGB_8888) {
            inputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }
        Log.d(TAG, ": startSegment inputbmp size" + bitmap.width+ "/"+ bitmap.height)
        val inputImage = InputImage.fromBitmap(inputBitmap, 0)
        startTime = System.currentTimeMillis()
        segmenter!!.process(inputImage)
            .addOnSuccessListener {
                Log.d(TAG, "segmeht : ${System.currentTimeMillis() - startTime} ms")
                startCropping(it.buffer, it.width, it.height, bitmap)
            }
            .addOnFailureListener {
                Log.d(TAG, "segment failed: $it")
                this.segmentListener?.onSegmentError(it, 999)
            }
    }
}
