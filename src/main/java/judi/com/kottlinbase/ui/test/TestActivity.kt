/*
 * Tries flood filling and region cropping with OpenCV on images at fixed paths. initView loads one
 * image into the view, the bitmap and an RGB Mat; the fill button must come after that, since it
 * reads both. Each fill changes the shared Mat in place, so fills add up. The run button moves
 * mask work to a single background thread: it thresholds a mask, finds its outer contours, crops
 * the source image to the largest bounding box and writes each stage as a file, then shows a toast
 * on the UI thread.
 */
package judi.com.kottlinbase.ui.test

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.judi.deppereditor.R
import java.io.File
import java.util.concurrent.Executors
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter
import kotlin.random.Random
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class TestActivity : BaseActivity<Presenter<*>>() {
    private val maskDir = File("/sdcard/DCIM/detector/rm")
    private val imagePath = "/sdcard/DCIM/detector/1627030089477/floodfill.jpg"
    private var mat = Mat()
    private var bitmap: Bitmap? = null
    override fun initView() {
        Glide.with(this).load(imagePath).into(findViewById<ImageView>(ViewIds.imageView))
        bitmap = BitmapFactory.decodeFile(imagePath)
        // bitmapToMat gives a four-channel RGBA Mat; the conversion to three channels is needed
        // because floodFill takes only one- or three-channel images.
        Utils.bitmapToMat(bitmap, mat)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB)
        // The listener returns true for every non-null event, so the image view consumes all
        // touches.
        findViewById<ImageView>(ViewIds.imageView).setOnTouchListener(ConsumeTouchListener())
    }

    private class ConsumeTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            if (motionEvent == null) {
                return false
            }
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                }
                MotionEvent.ACTION_UP -> {
                }
            }
            return true
        }

    }

    fun onFillClick(view: View) {
        // The upper bound of nextInt is exclusive: for a width of 1000, x falls in 0..998.
        val x: Int = Random.nextInt(0, bitmap!!.width - 1)
        val y: Int = Random.nextInt(0, bitmap!!.height - 1)
        floodFillAt(x, y)
    }

    fun onRunClick(view: View) {
        val activity = this
        val executor = Executors.newSingleThreadExecutor()
        // The file reads and OpenCV work run on a worker thread instead of the UI thread.
        executor.execute {
            findAndCropLargestRegion(activity)
        }
        // The worker ends once its one task is done.
        executor.shutdown()
    }

    private fun floodFillAt(x: Int, y: Int) {
        val startTime = System.currentTimeMillis()
        // Non-zero mask pixels block the fill; only the circle around the seed is cleared.
        val mask = Mat(mat.rows() + 2, mat.cols() + 2, CvType.CV_8UC1, Scalar(255.0))
        val newVal = Scalar(255.0, 255.0, 255.0)
        val seedPoint = Point(x.toDouble(), y.toDouble())
        // Clears a filled circle of radius 100 px, which bounds how far the fill can spread.
        Imgproc.circle(mask, seedPoint, 100, Scalar(0.0), Imgproc.FILLED)
        // A pixel joins the fill only when each channel is within 2 of its neighbour already
        // filled: with a neighbour of (100,100,100), (102,98,101) joins but (103,100,100) does
        // not.
        val diffLow = Scalar(2.0, 2.0, 2.0)
        val diffHigh = diffLow
        Imgproc.floodFill(mat, mask, seedPoint, newVal, null, diffLow, diffHigh)
        // matToBitmap writes the filled pixels back into the same bitmap, which is then set on the
        // view again.
        Utils.matToBitmap(mat, bitmap)
        findViewById<ImageView>(ViewIds.imageView).setImageBitmap(bitmap)
        findViewById<TextView>(ViewIds.textView).text = "${System.currentTimeMillis() - startTime} ms "
    }

    private fun findAndCropLargestRegion(activity: TestActivity) {
        val maskPath = "$maskDir/mask.jpg"
        // imread gives a three-channel BGR image, so it is turned into one grey channel before
        // thresholding.
        val mask = Imgcodecs.imread(maskPath)
        Imgproc.cvtColor(mask, mask, Imgproc.COLOR_BGR2GRAY)
        // Grey values above 100 become 255 and all others 0: 101 turns white, 100 turns black.
        Imgproc.threshold(mask, mask, 100.0, 255.0, Imgproc.THRESH_BINARY)
        Imgcodecs.imwrite(File(maskDir, "mask_THRESH.jpg").path, mask)
        val contours = ArrayList<MatOfPoint>()
        // RETR_EXTERNAL keeps only the outermost contours, so holes inside a region add no boxes.
        Imgproc.findContours(mask, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val boundingImg = Mat(mask.rows(), mask.cols(), CvType.CV_8UC3, Scalar(0.0, 0.0, 0.0))
        var maxBoundingRect: Rect? = null
        // The strict comparison keeps the first box on a tie: for areas 50, 200, 200, the first
        // 200 box wins.
        for (contour in contours) {
            val boundingRect = Imgproc.boundingRect(contour)
            if (maxBoundingRect == null) {
                maxBoundingRect = boundingRect
            } else {
                if (maxBoundingRect.area() < boundingRect.area()) {
                    maxBoundingRect = boundingRect
                }
            }
            // Scalar(0, 0, 255) is red in BGR order; each box is outlined on the black canvas for
            // bound.jpg.
            Imgproc.rectangle(boundingImg, boundingRect.tl(), boundingRect.br(), Scalar(0.0, 0.0, 255.0))
        }
        // A mask with no region has nothing to crop.
        if (maxBoundingRect != null) {
            // submat takes a view of the input image, which must be at least as large as the box.
            val croppedSrc = Imgcodecs.imread("/sdcard/DCIM/detector/1627030089477/input.jpg").submat(maxBoundingRect)
            Imgcodecs.imwrite(File(maskDir, "bound.jpg").path, boundingImg)
            Imgcodecs.imwrite(File(maskDir, "submat.jpg").path, croppedSrc)
            // Copies the cropped pixels into the same region of the canvas, so restore.jpg shows
            // the source only inside the largest box.
            croppedSrc.copyTo(Mat(boundingImg, maxBoundingRect))
            Imgcodecs.imwrite(File(maskDir, "restore.jpg").path, boundingImg)
        }
        // Toasts have to be shown from the UI thread; DONE appears even when no region was found.
        activity.runOnUiThread {
            showDoneToast(activity)
        }
    }

    private fun showDoneToast(activity: TestActivity) {
        Toast.makeText(activity, "DONE", Toast.LENGTH_SHORT).show()
    }

    override fun createPresenter(): Presenter<*>? = null
    override val layoutId: Int
        get() = R.layout.activity_test
}
