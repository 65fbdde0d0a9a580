// Stand-in for the image picker library's entry and selection builder, which cannot be had here:
// c(activity) gives the builder; it keeps the options the picker screen (c.e.a.p.a_2) reads and
// c(requestCode, activityClass) starts that screen for a result.
package c.e.a

import android.app.Activity
import android.content.Intent
import c.e.a.l.b.a_2 as ImageEngine

class a_2 private constructor(private val activity: Activity) {

    fun a(types: Set<String>) = apply { mimeTypes = types }
    fun h(style: Int) = apply { theme = style }
    fun d(imageEngine: ImageEngine) = apply { engine = imageEngine }

    // The other options do not change the stand-in's grid, where one tap picks one image.
    fun a(option: Boolean) = this
    fun b(option: Boolean) = this
    fun f(count: Int) = this
    fun g(option: Boolean) = this
    fun e(count: Int) = this

    fun c(requestCode: Int, activityClass: Class<out Activity>) {
        activity.startActivityForResult(Intent(activity, activityClass), requestCode)
    }

    companion object {
        internal var mimeTypes = b_2.n()
        internal var theme = 0
        internal var engine = ImageEngine()

        fun c(activity: Activity) = a_2(activity)
    }
}
