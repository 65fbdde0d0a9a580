// Stand-in for Google Mobile Ads' MobileAds entry point, which cannot be had here. It also answers
// every ad load and show of the stand-ins beside it: a load has no fill unless a test sets `fill`; a
// reward is granted only when a test sets `reward`.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    /** Set by a test to make loads fill. */
    @JvmField
    var fill = false

    /** Set by a test to make a shown reward ad grant this reward. */
    @JvmField
    var reward: RewardItem? = null

    /** The ad unit ids asked for, in order. */
    @JvmField
    val requests = mutableListOf<String>()

    private val main = Handler(Looper.getMainLooper())

    /**
     * Does nothing here and ignores its context; the real MobileAds.initialize starts the ads SDK.
     */
    fun initialize(context: Context) {}

    /**
     * The configuration is dropped here; the real call applies it to later ad requests.
     */
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {}

    // Answers on the main thread, as the ad network does: an ad when filled, else "no fill" (code 3).
    internal fun <T> load(adUnitId: String, ad: (String) -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        requests.add(adUnitId)
        main.post { if (fill) loaded(ad(adUnitId)) else failed(LoadAdError(3, "No fill.")) }
    }

    // A shown ad calls its content callbacks: shown, the reward if any, then dismissed as the user
    // closes it. Over a finishing screen it fails to show.
    internal fun show(activity: Activity, callback: FullScreenContentCallback?, rewarded: () -> Unit = {}) {
        main.post {
            if (activity.isFinishing) {
                callback?.onAdFailedToShowFullScreenContent(AdError(3, "The ad can not be shown when app is not in foreground."))
            } else {
                callback?.onAdShowedFullScreenContent()
                rewarded()
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }
}
