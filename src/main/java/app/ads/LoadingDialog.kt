/*
 * A progress-spinner dialog for the ads code: canShow gates it to a live, not-yet-shown screen,
 * and show arranges its own dismissal one second later.
 */
package app.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar

/**
 * Shown before an interstitial, which waits for its dismissal; it closes by itself after a short
 * delay.
 */
class LoadingDialog(private val host: Context) : Dialog(host) {
    private val delayMillis = 1000L

    init {
        setContentView(ProgressBar(host))
    }

    /** Only over a screen that is not finishing, and not while already showing. */
    fun canShow() = (host as? Activity)?.isFinishing == false && !isShowing

    override fun show() {
        super.show()
        // The delayed dismiss is posted to the main looper, so it runs on the UI thread; every
        // show posts its own dismiss.
        Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, delayMillis)
    }
}
