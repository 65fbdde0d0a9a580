/*
 * The activity decodes the image and a mutable copy of the mask into MaskEditView, whose touches
 * paint straight into that mask bitmap, and the save button writes the same bitmap back over the
 * file it came from. The view holds no separate copy, so every stroke is already in the saved
 * bitmap when onSaveClick runs. The paint buttons only flip paintIn, which the view reads on each
 * touch.
 */
package judi.com.kottlinbase.ui.remover

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.common.util.BitmapSaver
import com.judi.deppereditor.R
import java.io.File
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter

/**
 * Edits the subject mask (arg_path) over the source image, input.jpg in arg_folder. Save writes
 * the mask back to arg_path as a JPEG of the same size and returns RESULT_OK. With no mask to
 * decode it closes at once with RESULT_CANCELED.
 */
class BackgroundEditorActivity : BaseActivity<Presenter<*>>() {

    override val layoutId = R.layout.activity_background_editor
    override fun createPresenter(): Presenter<*>? = null

    /**
     * It is looked up on each access rather than cached, so it works only after the layout is set.
     */
    private val maskView: MaskEditView
        get() = findViewById(R.id.maskView)

    override fun initView() {
        // arg_folder must be present because of the !!; a missing or undecodable input.jpg leaves
        // image null, and the mask is drawn alone.
        maskView.image = BitmapFactory.decodeFile(File(intent.getStringExtra("arg_folder")!!, "input.jpg").path)
        // decodeFile gives an immutable bitmap, so this ARGB_8888 copy is what makes painting
        // possible; an unreadable file gives null.
        maskView.mask = BitmapFactory.decodeFile(intent.getStringExtra("arg_path"))?.copy(Bitmap.Config.ARGB_8888, true)
        if (maskView.mask == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    fun onPaintInClick(view: View) {
        maskView.paintIn = true
    }

    fun onPaintOutClick(view: View) {
        maskView.paintIn = false
    }

    fun onSaveClick(view: View) {
        // The write runs on the main thread before finish, so the file is updated by the time the
        // caller gets RESULT_OK.
        BitmapSaver.saveToPath(this, intent.getStringExtra("arg_path")!!, maskView.mask!!, Bitmap.CompressFormat.JPEG)
        setResult(Activity.RESULT_OK)
        finish()
    }
}

/**
 * Draws the mask half transparent over the image, both fitted to the view and centred. A finger
 * paints the mask white (paintIn, the subject) or black (the background).
 */
class MaskEditView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var image: Bitmap? = null
    var mask: Bitmap? = null
    var paintIn = true
    private val bounds = RectF()
    /**
     * Alpha 160 of 255, about 63 percent opaque, lets the image show through the mask.
     */
    private val overlay = Paint().apply { alpha = 160 }
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var lastX = 0f
    private var lastY = 0f

    private fun fit(mask: Bitmap) {
        // A 1000x500 mask in a 1080x1920 view scales by min(1.08, 3.84) = 1.08 to 1080x540 and is
        // offset 690 down to centre it.
        val scale = minOf(width.toFloat() / mask.width, height.toFloat() / mask.height)
        bounds.set(0f, 0f, mask.width * scale, mask.height * scale)
        bounds.offset((width - bounds.width()) / 2, (height - bounds.height()) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val mask = mask ?: return
        // Bounds are recomputed on each draw, so they follow the view's current size.
        fit(mask)
        // The image is drawn into the mask's rectangle, so the two line up only when they share an
        // aspect ratio.
        image?.let { canvas.drawBitmap(it, null, bounds, null) }
        canvas.drawBitmap(mask, null, bounds, overlay)
    }

    /**
     * Touch points are mapped to mask pixels and joined by strokes a twentieth of the mask's
     * width.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mask = mask ?: return false
        fit(mask)
        // In the example above, a touch at (540, 960) maps to (540*1000/1080, 270*500/540) = (500,
        // 250); touches outside the fitted rectangle map outside the bitmap, where the canvas
        // clips them.
        val x = (event.x - bounds.left) * mask.width / bounds.width()
        val y = (event.y - bounds.top) * mask.height / bounds.height()
        // On DOWN the line starts and ends at the touch, leaving a round-capped dot; later events
        // join from the previous point.
        if (event.action == MotionEvent.ACTION_DOWN) {
            lastX = x
            lastY = y
        }
        brush.color = if (paintIn) Color.WHITE else Color.BLACK
        // A 1000-pixel-wide mask gets 50-pixel strokes, the same in mask pixels at any view size.
        brush.strokeWidth = mask.width / 20f
        // The Canvas wraps the mask itself, so the stroke changes the bitmap that onSaveClick
        // writes; this needs the mutable copy made in initView.
        Canvas(mask).drawLine(lastX, lastY, x, y, brush)
        lastX = x
        lastY = y
        invalidate()
        // Returning true for every event, DOWN included, keeps the following MOVE events coming to
        // this view.
        return true
    }
}
