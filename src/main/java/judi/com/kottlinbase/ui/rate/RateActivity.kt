/*
 * Shows the rate layout and handles rate dialog callbacks. Both clear the stored rate-ask time. A
 * submitted rating then sends feedback and closes the screen, while rating later calls openMarket.
 */
package judi.com.kottlinbase.ui.rate

import app.settings.AppPrefs
import com.judi.deppereditor.R
import com.mobileteam.ratemodule.RateDialog
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter

class RateActivity : BaseActivity<Presenter<*>>(), RateDialog.OnRateListener {

    override val layoutId = R.layout.activity_rate
    override fun createPresenter(): Presenter<*>? = null

    override fun initView() {
    }

    override fun onRateSubmitted() {
        AppPrefs.getInstance().clearRateAskAt()
        sendFeedback()
        finish()
    }

    override fun onRateLater() {
        AppPrefs.getInstance().clearRateAskAt()
        openMarket()
    }
}
