/*
 * Base dialog with a transparent default theme. It can resize and center its window, and it
 * applies the DialogAnimation window animations each time it starts.
 */
package judi.com.kottlinbase.ui.base

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

import androidx.annotation.StyleRes

import com.judi.deppereditor.R

open class BaseDialog : Dialog {
    constructor(context: Context) : this(context, R.style.AllDialogTransparent)

    constructor(context: Context, @StyleRes theme: Int) : super(context, theme)

    fun applyDefaultLayout() {
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Writes the size into the window's existing attributes and centers the window; it does
     * nothing while the dialog has no window.
     */
    fun setSize(width: Int, height: Int) {
        if (window != null) {
            window!!.setGravity(Gravity.CENTER)
            window!!.attributes.height = height
            window!!.attributes.width = width
        }
    }

    override fun onStart() {
        super.onStart()
        if (window != null) {
            window!!.setWindowAnimations(R.style.DialogAnimation)
        }
    }
}
