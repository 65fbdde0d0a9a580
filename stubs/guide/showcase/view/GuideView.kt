// Stand-in for the showcase library's GuideView, which cannot be had here: the tooltip view
// i.a.a.b_2 with a title, shown once per guide id (kept in shared preferences).
package guide.showcase.view

import android.app.Activity
import android.content.Context

class GuideView(activity: Activity) : i.a.a.b_2(activity) {

    var guideId = ""
    private val shown = activity.getSharedPreferences("guide_showcase", Context.MODE_PRIVATE)

    override fun show() {
        if (shown.getBoolean(guideId, false)) return
        shown.edit().putBoolean(guideId, true).apply()
        super.show()
    }

    class Builder(context: Context) {
        private val view = GuideView(context as Activity)

        fun setGuideId(id: String) = apply { view.guideId = id }
        fun setTarget(target: android.view.View) = apply { view.target = target }
        fun setTitle(title: String) = apply { view.message.text = title }
        fun setTitleGravity(gravity: Int) = apply { view.message.gravity = gravity }
        fun setDismissible(dismissible: Boolean) = apply { view.dismissible = dismissible }
        fun setDelay(delay: Int) = apply { view.delay = delay.toLong() }
        fun build() = view
    }
}
