/*
 * Draws and drives a slider around a middle start point. progress holds the value, clamped to
 * min..max. xOf maps a value to a pixel on the track. onDraw paints a gray track, an accent
 * segment from zero to the thumb, and the thumb. onTouchEvent maps the finger's x back to a value;
 * each down or move sets progress, which redraws, and calls onValueChanged, while up or cancel
 * calls onValueChangeFinished once. Both track ends are inset by the thumb radius so the thumb
 * fits inside the view at either extreme.
 */
package judi.com.kottlinbase.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.judi.deppereditor.R

/**
 * A horizontal bar whose value runs from -100 to 100, with the start point 0 in the middle. The
 * track is filled from the start point to the thumb.
 */
class StartPointSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : View(context, attrs) {

    interface ValueChangeListener {
        fun onValueChanged(seekbar: StartPointSeekBar?, v: Double)

        fun onValueChangeFinished(seekbar: StartPointSeekBar?, v: Double)
    }

    private val min = -100.0
    private val max = 100.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val activeColor = ContextCompat.getColor(context, R.color.colorAccent)
    private var listener: ValueChangeListener? = null

    var progress: Double = 0.0
        set(value) {
            // Clamping here also covers touches past either end of the track: a finger left of
            // trackLeft gives a value below -100, which is stored as -100.
            field = value.coerceIn(min, max)
            invalidate()
        }

    fun setOnSeekBarChangeListener(listener: ValueChangeListener?) {
        this.listener = listener
    }

    /**
     * Derived from the current height, so the thumb, the track inset and the stroke (a third of
     * the radius) all scale with the view; a 90 px tall bar has a 30 px thumb radius.
     */
    private val thumbRadius: Float get() = height / 3f

    private val trackLeft: Float get() = paddingLeft + thumbRadius

    private val trackRight: Float get() = width - paddingRight - thumbRadius

    /**
     * Linear map: value 0 gives the fraction 100 / 200 = 0.5, the middle of the track, which is
     * where the filled segment starts.
     */
    private fun xOf(value: Double): Float =
        trackLeft + ((value - min) / (max - min)).toFloat() * (trackRight - trackLeft)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        val x = xOf(progress)
        paint.strokeWidth = thumbRadius / 3
        paint.color = Color.LTGRAY
        canvas.drawLine(trackLeft, y, trackRight, y, paint)
        paint.color = activeColor
        // Runs from zero toward the thumb in either direction, so negative values fill to the left
        // of centre.
        canvas.drawLine(xOf(0.0), y, x, y, paint)
        canvas.drawCircle(x, y, thumbRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The inverse of xOf. The result is not rounded and can fall outside min..max
                // until the setter clamps it.
                progress = min + (event.x - trackLeft) / (trackRight - trackLeft) * (max - min)
                listener?.onValueChanged(this, progress)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onValueChangeFinished(this, progress)
        }
        // Always consumes the event, so the view keeps getting the move and up events of the same
        // gesture.
        return true
    }
}
