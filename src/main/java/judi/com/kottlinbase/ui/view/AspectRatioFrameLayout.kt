/*
 * Sizes a frame to a fixed width-to-height ratio: onMeasure keeps the parent's width spec and
 * swaps the height spec for an exact height worked out from that width.
 */
package judi.com.kottlinbase.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Takes the width it is given and a height at the set ratio, 1:1 until setRatio is called.
 */
class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs) {

    private var ratioWidth = 1
    private var ratioHeight = 1

    /**
     * Takes effect on the next layout pass.
     */
    fun setRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Integer math, multiply first: a width of 1080 at ratio 16:9 gives 1080 * 9 / 16 = 607. A
        // ratioWidth of 0 throws ArithmeticException.
        val height = MeasureSpec.getSize(widthMeasureSpec) * ratioHeight / ratioWidth
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
