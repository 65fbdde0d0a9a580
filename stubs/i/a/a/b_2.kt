// Stand-in for the tooltip library's view and its builder a_2, which cannot be had here: a plain
// view laid over the activity's content that shows the message beside its target and goes away
// on a tap (a tap anywhere when dismissible, else a tap on the target), then calls the callback.
package i.a.a

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

open class b_2(private val activity: Activity) : FrameLayout(activity) {

    var target: View? = null
    var dismissible = true
    var delay = 0L
    var callback: i.a.a.j.b_2? = null
    val message = TextView(activity)

    init {
        setBackgroundColor(0x99000000.toInt())
        message.setTextColor(Color.WHITE)
        message.setPadding(48, 24, 48, 24)
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP
                    && (dismissible || targetBounds(this).contains(event.x.toInt(), event.y.toInt()))) dismiss()
            true
        }
    }

    open fun show() {
        activity.window.decorView.postDelayed({
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // The message goes under a target in the upper half of the screen, else above it.
            val bounds = targetBounds(content)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            if (bounds.centerY() < content.height / 2) {
                params.gravity = Gravity.TOP
                params.topMargin = bounds.bottom
            } else {
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = content.height - bounds.top
            }
            addView(message, params)
            content.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }, delay)
    }

    open fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        callback?.a(target)
    }

    // The target's bounds in the coordinates of the given view (empty without a target).
    private fun targetBounds(view: View): Rect {
        val target = target ?: return Rect()
        val at = IntArray(2)
        val origin = IntArray(2)
        target.getLocationInWindow(at)
        view.getLocationInWindow(origin)
        val left = at[0] - origin[0]
        val top = at[1] - origin[1]
        return Rect(left, top, left + target.width, top + target.height)
    }

    class a_2(activity: Activity) {
        private val view = b_2(activity)

        fun d(target: View) = apply { view.target = target }
        fun g(message: String) = apply { view.message.text = message }
        fun h(gravity: Int) = apply { view.message.gravity = gravity }
        fun c(dismissible: Boolean) = apply { view.dismissible = dismissible }
        fun e(delay: Int) = apply { view.delay = delay.toLong() }
        fun b(callback: i.a.a.j.b_2) = apply { view.callback = callback }
        fun a() = view
    }
}
