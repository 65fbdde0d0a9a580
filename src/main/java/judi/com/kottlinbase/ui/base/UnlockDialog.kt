/*
 * Full-screen dialog that shows an unlock message with a watch-ads button. Clicking the button
 * reports unlockId to the listener and closes the dialog.
 */
package judi.com.kottlinbase.ui.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds

class UnlockDialog(
    context: Context,
    private val unlockId: String,
    private val message: String,
    private val listener: OnWatchAdsListener
) : BaseDialog(context, R.style.AllDialogTransparent_NoDim), View.OnClickListener {

    interface OnWatchAdsListener {
        fun onWatchAds(unlockId: String)
    }

    /**
     * create() runs onCreate, so the views exist before show().
     */
    fun showDialog() {
        create()
        show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_unlock)

        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        findViewById<TextView>(ViewIds.unlockMessageText).text = message

        findViewById<CardView>(ViewIds.watchAdsButton).setOnClickListener(this)
    }

    /**
     * Only the watch-ads id calls the listener. Any other non-null click still dismisses, while a
     * null view returns without dismissing.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when(v.id) {
            R.id.btnWatchAds -> {
                listener.onWatchAds(unlockId)
            }
        }

        dismiss()
    }

}
