// Stand-in for the showcase library's GuideView, which cannot be had here: a plain view laid over
// the activity's content that shows its title beside its target and goes away on a tap (a tap
// anywhere when dismissible, else a tap on the target), then calls its listener. A guide with an id
// is shown once per id (kept in shared preferences).
package guide.showcase.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import guide.showcase.view.listener.GuideListener

class GuideView(private val activity: Activity) : FrameLayout(activity) {

    var guideId = ""
    var target: View? = null
    var dismissible = true
    var delay = 0L
    var listener: GuideListener? = null
    val message = TextView(activity)
    private val shown = activity.getSharedPreferences("guide_showcase", Context.MODE_PRIVATE)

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

    fun show() {
        if (guideId.isNotEmpty()) {
            if (shown.getBoolean(guideId, false)) return
            shown.edit().putBoolean(guideId, true).apply()
        }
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

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        listener?.onDismiss(target)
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

    class Builder(context: Context) {
        private val view = GuideView(context as Activity)

        fun setGuideId(id: String) = apply { view.guideId = id }
        fun setTarget(target: View) = apply { view.target = target }
        fun setTitle(title: String) = apply { view.message.text = title }
        fun setTitleGravity(gravity: Int) = apply { view.message.gravity = gravity }
        fun setDismissible(dismissible: Boolean) = apply { view.dismissible = dismissible }
        fun setDelay(delay: Int) = apply { view.delay = delay.toLong() }
        fun setGuideListener(listener: GuideListener) = apply { view.listener = listener }
        fun build() = view
    }
}
