/*
 * Shows a confirmation dialog configured through a fluent Builder. The setters store the title,
 * message, button texts, listeners and cancel flags, and create() hands the Builder itself to the
 * dialog. The dialog reads those values once in onCreate to fill the dialog_alert layout, hiding
 * the title, message and negative button when their text is null. A click on either button calls
 * the matching listener and then dismisses. Every dismissal, including by back or outside touch
 * when allowed, is forwarded to the Builder's dismiss callback.
 */
package judi.com.kottlinbase.ui.base

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes

import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds

class AlertDialog(context: Context, private val builder: Builder) :
    BaseDialog(
        context
    ), View.OnClickListener {

    interface OnButtonClickListener {
        fun onClick(view: View)
    }

    /**
     * Called from the dismiss listener set in onCreate on every dismissal; the DialogInterface
     * argument is not used.
     */
    private fun dispatchDismiss(di: DialogInterface) {
        builder.dismissListener?.onDismiss()
    }

    interface OnDismissCallback {
        fun onDismiss()
    }

    /**
     * Dispatches by the clicked view's id. The listener runs before dismiss(), and the dialog
     * closes after any click, even when that button has no listener.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnNegative -> builder.negativeListener?.onClick(v)
            R.id.btnPositive -> builder.positiveListener?.onClick(v)
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert)

        applyDefaultLayout()

        setCancelable(builder.isCancelable)
        setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside)

        // Builder values are read only here, so Builder changes made after this point do not reach
        // the views.
        if (builder.title == null) {
            findViewById<TextView>(ViewIds.titleText).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.titleText).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.titleText).text = builder.title
        }

        if (builder.message == null) {
            findViewById<TextView>(ViewIds.messageText).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.messageText).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.messageText).text = builder.message
        }

        // The positive button is always shown; with no text set, it falls back to the platform's
        // OK string.
        findViewById<Button>(ViewIds.positiveButton).text =
            builder.positiveText ?: context.getString(android.R.string.ok)
        if (builder.negativeText == null) {
            findViewById<Button>(ViewIds.negativeButton).visibility = View.GONE
        } else {
            findViewById<Button>(ViewIds.negativeButton).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.negativeButton).text = builder.negativeText
        }

        findViewById<Button>(ViewIds.positiveButton).setOnClickListener(this)
        findViewById<Button>(ViewIds.negativeButton).setOnClickListener(this)

        setOnDismissListener { di ->
            dispatchDismiss(di)
        }
    }

    /**
     * Holds the settings until create(). The fields have private setters, so only the fluent
     * methods below change them. The defaults leave the dialog cancelable by back but not by an
     * outside touch.
     */
    class Builder(private val context: Context) {
        var title: String? = null
            private set

        var message: String? = null
            private set

        var positiveText: String? = null
            private set

        var negativeText: String? = null
            private set

        var positiveListener: OnButtonClickListener? = null
            private set

        var negativeListener: OnButtonClickListener? = null
            private set

        var dismissListener: OnDismissCallback? = null
            private set

        var isCanceledOnTouchOutside: Boolean = false
            private set

        var isCancelable: Boolean = true
            private set

        /**
         * Titles can be set only from a string resource, because the String setter is private.
         */
        fun setTitle(@StringRes resId: Int): Builder {
            val title = context.getString(resId)
            return setTitleText(title)
        }

        private fun setTitleText(title: String): Builder {
            this.title = title
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.isCancelable = cancelable
            return this
        }

        fun setCanceledOnTouchOutside(cancel: Boolean): Builder {
            this.isCanceledOnTouchOutside = cancel
            return this
        }

        fun setMessage(resId: Int): Builder {
            val msg = context.getString(resId)
            return setMessage(msg)
        }

        fun setMessage(msg: String): Builder {
            this.message = msg
            return this
        }

        /**
         * Setting a text makes the negative button visible. With a null listener the button is
         * still shown and simply closes the dialog when clicked.
         */
        fun setNegativeButton(resId: Int, listener: OnButtonClickListener?): Builder {
            val msg = context.getString(resId)
            return setNegativeButton(msg, listener)
        }

        fun setNegativeButton(text: String, listener: OnButtonClickListener?): Builder {
            this.negativeText = text
            this.negativeListener = listener
            return this
        }

        fun setOnDismissListener(l: OnDismissCallback): Builder {
            this.dismissListener = l
            return this
        }

        fun setPositiveButton(resId: Int, listener: OnButtonClickListener?): Builder {
            val msg = context.getString(resId)
            return setPositiveButton(msg, listener)
        }

        fun setPositiveButton(text: String, listener: OnButtonClickListener?): Builder {
            this.positiveText = text
            this.positiveListener = listener
            return this
        }

        /**
         * Each call builds a new dialog that shares this Builder, so setter calls made before that
         * dialog's onCreate still show up in it.
         */
        fun create(): AlertDialog {
            return AlertDialog(context, this)
        }
    }
}
