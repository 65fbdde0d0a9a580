// Stand-in for Google Mobile Ads' MobileAds entry point (short name as the app imports it), which
// cannot be had here. It also answers every ad load and show of the stand-ins beside it: a load has
// no fill unless a test sets `fill`; a reward is granted only when a test sets `reward`.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.g0.a_2 as RewardItem

object o {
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

    fun a(context: Context) {}

    fun b(configuration: t) {}

    // Answers on the main thread, as the ad network does: an ad when filled, else "no fill" (code 3).
    internal fun <T> load(adUnitId: String, ad: (String) -> T, loaded: (T) -> Unit, failed: (m) -> Unit) {
        requests.add(adUnitId)
        main.post { if (fill) loaded(ad(adUnitId)) else failed(m(3, "No fill.")) }
    }

    // A shown ad calls its content callbacks: shown, the reward if any, then dismissed as the user
    // closes it. Over a finishing screen it fails to show.
    internal fun show(activity: Activity, callback: l_2?, rewarded: () -> Unit = {}) {
        main.post {
            if (activity.isFinishing) {
                callback?.c(a_2(3, "The ad can not be shown when app is not in foreground."))
            } else {
                callback?.e()
                rewarded()
                callback?.b()
            }
        }
    }
}
