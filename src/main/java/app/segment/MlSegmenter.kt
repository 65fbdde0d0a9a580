/*
 * Cuts a person out of an image in three background stages. First it loads the file at a path.
 * Then ML Kit selfie segmentation gives a foreground score for each pixel. Then OpenCV grabCut
 * refines that score map, and the result is written as a grayscale JPEG at maskFile. segment
 * starts the chain, and segmentBitmap hands the model's float buffer to runGraphCut, which passes
 * its mask to onGraphCutFinished. The listener is kept in segmentListener so the later
 * asynchronous stages can report to it, and onMaskReady carries null because the mask exists only
 * on disk.
 */
package app.segment

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.common.util.BitmapSaver
import app.ui.util.BitmapUtils
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.bumptech.glide.Glide
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

open class MlSegmenter(val context: Context, private val dir: String) :Segmenter{
    val TAG = "MlSegment"
    /**
     * Built once for single images with raw-size masks, so the mask buffer can differ in size from
     * the input bitmap.
     */
    var segmenter: com.google.mlkit.vision.segmentation.Segmenter? = null
        private set
    var  segmentListener:SegmentListener? = null

    var startTime: Long = 0

    init {
        val options = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
            .enableRawSizeMask()
            .build()
        segmenter = Segmentation.getClient(options)
    }

    /**
     * Fixed file names inside dir, so each run overwrites the previous input and mask.
     */
    val inputFile:File
        get() {
            return File(dir, "input.jpg")
        }

    val maskFile:File
        get() {
            return File(dir, "mask.jpg")
        }

    override fun segment(path:String, segmentListener: SegmentListener) {
        Log.d(TAG, ": startSegment$path")
        // load bitmap from path
        val loadAndSegmentTask = Runnable {
            var bitmap: Bitmap? = try {
                // submit().get() blocks until Glide has decoded the bitmap, which is why this runs
                // on its own worker thread; skipMemoryCache stops a cached bitmap for the same
                // path from being returned.
                Glide.with(context).asBitmap().load(path).override(1024).skipMemoryCache(true).submit().get()
            } catch (e: Exception) {
                Log.d(TAG, "load input err : $e")
                // Flag -1 means the load failed; segmentBitmap uses 0 for a missing bitmap or
                // client and 999 for a model failure.
                segmentListener.onSegmentError(null, -1)
                return@Runnable
            }
            // run segment
            BitmapSaver.saveBitmap(context, inputFile.path, bitmap, Bitmap.CompressFormat.JPEG)
            segmentBitmap(bitmap,segmentListener)
        }
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(loadAndSegmentTask)
        // The worker ends once its one task is done.
        executor.shutdown()
    }

    /*
    ** run grabcut with segmented mask
    */
    open fun runGraphCut(buff:ByteBuffer, cols:Int, rows:Int, input:Bitmap){
        Log.d(TAG, ": graphCutProcess")
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(Runnable(){
            val width = input.getWidth()
            val height = input.getHeight()
            startTime = System.currentTimeMillis()
            (buff as Buffer).rewind()
            val matMaskMl = Mat(rows, cols, CvType.CV_8UC1, Scalar(Imgproc.GC_PR_BGD.toDouble()))
            val bgdModel = Mat()
            val fgdModel = Mat()
            val rectBound = Rect(Point(1.0,1.0), Point((cols-1).toDouble(), (rows-1).toDouble()))
            val alphaMat4Save:Mat = Mat(rows, cols, CvType.CV_8UC1, Scalar(0.0, 0.0, 0.0))
            // grabCut needs the image and the mask at the same size, so the image is scaled to
            // cols x rows; width and height keep the full size for the final resize.
            var resizedInput = BitmapUtils.getResizedBitmap(input, cols, rows)
            input.recycle()
            var mat4Grap:Mat = Mat()
            Utils.bitmapToMat(resizedInput, mat4Grap)
            Imgproc.cvtColor(mat4Grap, mat4Grap, Imgproc.COLOR_RGBA2RGB)
            resizedInput.recycle()
            // One float per pixel in row-major order. Example: 0.1 gives alpha 0 and GC_BGD, 0.5
            // gives alpha 255 and GC_PR_BGD, 0.7 gives GC_PR_FGD, 0.95 gives GC_FGD.
            for (y in 0 until rows){
                for(x in 0 until cols){
                    val score:Float = buff.getFloat();
                    if(score < 0.2) {
                        alphaMat4Save.put(y, x, *doubleArrayOf(0.0))
                        matMaskMl.put(y, x, *doubleArrayOf(Imgproc.GC_BGD.toDouble()))
                    }else if (score < 0.6){
                        alphaMat4Save.put(y, x, *doubleArrayOf(255.0))
                        matMaskMl.put(y, x, *doubleArrayOf(Imgproc.GC_PR_BGD.toDouble()))
                    }else if(score < 0.9) {
                        alphaMat4Save.put(y, x, *doubleArrayOf(255.0))
                        matMaskMl.put(y, x, *doubleArrayOf(Imgproc.GC_PR_FGD.toDouble()))
                    }else {
                        alphaMat4Save.put(y, x, *doubleArrayOf(255.0))
                        matMaskMl.put(y, x,  *doubleArrayOf(Imgproc.GC_FGD.toDouble()))
                    }

                }
            }
            try {
                Imgproc.grabCut(mat4Grap, matMaskMl, rectBound, bgdModel, fgdModel, 5, Imgproc.GC_INIT_WITH_MASK)
            }catch (e:Exception){
                Log.d(TAG, ": $e")
                mat4Grap.release()
                bgdModel.release()
                fgdModel.release()
                alphaMat4Save.release()
                matMaskMl.release()
                segmentListener?.onSegmentError(e, -1)
                return@Runnable
            }

            mat4Grap.release()
            bgdModel.release()
            fgdModel.release()

            // clear the pixels grabCut left as probable background
            val probableBackground = Mat(1,1, CvType.CV_8U, Scalar(Imgproc.GC_PR_BGD.toDouble()))
            // compare writes 255 where the label is GC_PR_BGD, and the not flips that, so only
            // probable-background pixels become 0; a 0.5 pixel that grabCut moves to GC_PR_FGD
            // ends at 255. The AND below then zeroes every pixel whose score was under 0.2.
            Core.compare(matMaskMl, probableBackground, matMaskMl, Core.CMP_EQ)
            probableBackground.release()
            Core.bitwise_not(matMaskMl, matMaskMl)
            Log.d(TAG, ": matMaskGrap >> $matMaskMl")
            Log.d(TAG, ": matMaskMl >> $alphaMat4Save")

            // combine with the model mask
            Core.bitwise_and(matMaskMl, alphaMat4Save, matMaskMl)
            alphaMat4Save.release()
            // onGraphCutFinished takes ownership of matMaskMl and releases it.
            onGraphCutFinished(matMaskMl ,width, height)
            Log.d(TAG, ": cv process ${System.currentTimeMillis() - startTime} ms")
        })
        // The worker ends once its one task is done.
        executor.shutdown()
    }

    open fun onGraphCutFinished(matMaskGrap:Mat, width: Int, height: Int) {
        Log.d(TAG, ": onGraphCutFished")
        val scaled = Mat()
        // Scales the mask back to the size of the bitmap given to runGraphCut; the median blur
        // with a 21-pixel aperture then smooths the cut edges.
        Imgproc.resize(matMaskGrap, scaled, Size(width.toDouble(), height.toDouble()))
        matMaskGrap.release()
        Imgproc.medianBlur(scaled, scaled, 21)
        Imgcodecs.imwrite(maskFile.path, scaled)
        segmentListener?.onMaskReady(null)
    }

    /*
    ** run model segmentation on the input bitmap
    */
    open fun segmentBitmap(bitmap: Bitmap?, segmentListener: SegmentListener){
        // Stored first so the asynchronous callbacks and runGraphCut report to this listener.
        this.segmentListener = segmentListener
        if(bitmap==null){
            segmentListener.onSegmentError(null, 0)
            return
        }
        if (segmenter == null) {
            segmentListener.onSegmentError(null, 0)
            return
        }
        var inputBitmap = bitmap
        // The ARGB_8888 copy only feeds the model; runGraphCut still gets the original bitmap and
        // recycles it.
        if(bitmap.config != Bitmap.Config.ARGB_8888) {
            inputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }
        Log.d(TAG, ": startSegment inputbmp size" + bitmap.width+ "/"+ bitmap.height)
        val inputImage = InputImage.fromBitmap(inputBitmap, 0)
        startTime = System.currentTimeMillis()
        segmenter!!
            .process(inputImage)
            .addOnSuccessListener {
            Log.d(TAG, "segmeht : ${System.currentTimeMillis() - startTime} ms")
            runGraphCut(it.buffer, it.width, it.height, bitmap)
            }
            .addOnFailureListener {
                Log.d(TAG, "segment failed: $it")
                this.segmentListener?.onSegmentError(it, 999)
            }
    }


    /**
     * Maps v linearly from [a, b] to [c, d], e.g. remap(0.5, 0, 1, 0, 255) gives 127.5; equal a
     * and b divide by zero.
     */
    fun remap (v:Float, a:Float, b:Float, c:Float, d:Float):Float {
        return c + (d - c) * ((v - a) / (b - a));
    }

}
