// Stand-in for the Matisse image picker's entry, which cannot be had here: from(activity) then
// choose(mimeTypes) gives the selection builder.
package com.zhihu.matisse

import android.app.Activity

class Matisse private constructor(private val activity: Activity) {

    fun choose(mimeTypes: Set<String>) = SelectionCreator(activity, mimeTypes)

    companion object {
        fun from(activity: Activity) = Matisse(activity)
    }
}
