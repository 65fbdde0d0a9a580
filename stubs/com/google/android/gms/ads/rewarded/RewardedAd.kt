// Stand-in for Google Mobile Ads' RewardedAd: loaded and shown through MobileAds' stand-in; a shown
// ad grants the reward a test has set, if any.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        MobileAds.show(activity, fullScreenContentCallback) { MobileAds.reward?.let { listener.onUserEarnedReward(it) } }

    companion object {
        /**
         * Context and request are ignored here; the real load sends the request.
         */
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            MobileAds.load(adUnitId, { RewardedAd() }, loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad)
    }
}
