// Stand-in for Google Mobile Ads' AppOpenAd and its load callback: loaded and shown through
// MobileAds' stand-in.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class AppOpenAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = MobileAds.show(activity, fullScreenContentCallback)

    abstract class AppOpenAdLoadCallback {
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}

        open fun onAdLoaded(ad: AppOpenAd) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        /**
         * Context, request and orientation are ignored here; the real load sends the request to
         * the ad network.
         */
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, orientation: Int, loadCallback: AppOpenAdLoadCallback) =
            MobileAds.load(adUnitId, ::AppOpenAd, loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad)
    }
}
