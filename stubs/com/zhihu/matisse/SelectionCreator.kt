// Stand-in for the Matisse image picker's selection builder, which cannot be had here: it keeps the
// options the picker screen (MatisseActivity) reads, and forResult(requestCode, activityClass)
// starts that screen for a result.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import com.zhihu.matisse.engine.impl.GlideEngine

class SelectionCreator internal constructor(private val activity: Activity, types: Set<String>) {

    init {
        mimeTypes = types
    }

    fun theme(style: Int) = apply { theme = style }
    fun imageEngine(imageEngine: GlideEngine) = apply { engine = imageEngine }

    // The other options do not change the stand-in's grid, where one tap picks one image.
    fun countable(countable: Boolean) = this
    fun capture(enable: Boolean) = this
    fun maxSelectable(maxSelectable: Int) = this
    fun originalEnable(enable: Boolean) = this
    fun maxOriginalSize(size: Int) = this

    fun forResult(requestCode: Int, activityClass: Class<out Activity>) {
        activity.startActivityForResult(Intent(activity, activityClass), requestCode)
    }

    companion object {
        internal var mimeTypes = MimeType.ofImage()
        internal var theme = 0
        internal var engine = GlideEngine()
    }
}
