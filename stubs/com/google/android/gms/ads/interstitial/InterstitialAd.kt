// Stand-in for Google Mobile Ads' InterstitialAd: loaded and shown through MobileAds' stand-in.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = MobileAds.show(activity, fullScreenContentCallback)

    companion object {
        // Context and request are ignored here; the real load sends the request.
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) =
            MobileAds.load(adUnitId, ::InterstitialAd, loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad)
    }
}
