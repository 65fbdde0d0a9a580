// Stand-in for Google Mobile Ads' RewardedAd (short names as the app writes them): a() loads, b()
// sets the content callback, c() shows and grants the reward a test has set, if any.
package com.google.android.gms.ads.g0

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.f_2
import com.google.android.gms.ads.l_2
import com.google.android.gms.ads.o
import com.google.android.gms.ads.r

class b_2 private constructor() {
    private var callback: l_2? = null

    fun b(callback: l_2) {
        this.callback = callback
    }

    fun c(activity: Activity, listener: r) =
        o.show(activity, callback) { o.reward?.let { listener.onRewardEarned(it) } }

    companion object {
        fun a(context: Context, adUnitId: String, request: f_2, callback: c_2) =
            o.load(adUnitId, { b_2() }, callback::i, callback::h)
    }
}
