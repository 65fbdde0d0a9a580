/*
 * Progress dialog that uses BaseDialog's full-width, content-height layout and has an optional
 * message line.
 */
package judi.com.kottlinbase.ui.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds

class ProgressDialog(context: Context) : BaseDialog(context, R.style.AllDialogTransparent_NoDim) {
    /**
     * Needs the content view set in onCreate, so call it after the dialog is created. An empty
     * message hides the text but keeps its space.
     */
    fun setProgressMessage(msg: String) {
        findViewById<TextView>(ViewIds.progressMessageText).visibility =
            if (msg.isEmpty()) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(ViewIds.progressMessageText).text = msg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress)
        applyDefaultLayout()
    }
}
