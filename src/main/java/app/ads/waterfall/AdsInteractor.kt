package app.ads.waterfall

import android.app.Activity
import android.content.Context

/**
 * Show methods return true once a display has been requested; false means nothing was shown.
 */
interface AdsInteractor {

    /**
     * AdsInteractorImpl clears the interstitial, the open ad and the callback here, but keeps the
     * reward ad.
     */
    fun reset()

    /*
   * load every ad that is neither loaded nor loading
   * */
    fun loadAds()

    /*
   * set callback here to be show ads
   * */
    fun setCallback(key: String, callback: AdDismissCallback)

    /*
    *  scale from 0 -> 100 . call show ads if score over points
    * */
    fun showInterstitial(activity: Activity, score: Int, fullAd: Boolean): Boolean

    /*
   * show Open Ad
   * */
    fun showOpenAd(activity: Activity, release: Boolean): Boolean

    /*
   * show Reward Ads
   * */
    fun showRewardAd(
        activity: Activity,
        item: String,
        onUserEarnedRewardListener: RewardListener
    ): Boolean

    /*
   * prepare the loading dialog shown before ads
   * */
    fun prepareLoadingDialog(context: Context)
}
