// Stand-in for the rate module's RateView, which cannot be had here: a plain panel that asks for
// a rating and hands the answer to the screen it is laid out in (a RateDialog.OnRateListener, or a
// RateView.RateListener, which can also be told the panel was turned down for good).
package com.mobileteam.ratemodule

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class RateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface RateListener : RateDialog.OnRateListener {
        fun onDismissed(never: Boolean)
    }

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { text = "Enjoying the app? Please rate it." })
        val buttons = LinearLayout(context)
        buttons.addView(button("Later") { listener()?.onRateLater() })
        buttons.addView(button("Never") { (listener() as? RateListener)?.onDismissed(true) })
        buttons.addView(button("Submit") { listener()?.onRateSubmitted() })
        addView(buttons)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener { onClick() }
    }

    // The screen the view is laid out in, found under any context wrappers.
    private fun listener(): RateDialog.OnRateListener? {
        var screen = context
        while (screen !is RateDialog.OnRateListener && screen is ContextWrapper) screen = screen.baseContext
        return screen as? RateDialog.OnRateListener
    }
}
