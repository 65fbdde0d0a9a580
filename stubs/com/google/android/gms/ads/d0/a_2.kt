// Stand-in for Google Mobile Ads' InterstitialAd (short names as the app writes them): b() loads,
// a() its ad unit id, c() sets the content callback, e() shows.
package com.google.android.gms.ads.d0

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.f_2
import com.google.android.gms.ads.l_2
import com.google.android.gms.ads.o

class a_2 private constructor(private val adUnitId: String) {
    private var callback: l_2? = null

    fun a() = adUnitId

    fun c(callback: l_2) {
        this.callback = callback
    }

    fun e(activity: Activity) = o.show(activity, callback)

    companion object {
        fun b(context: Context, adUnitId: String, request: f_2, callback: b_2) =
            o.load(adUnitId, ::a_2, callback::i, callback::h)
    }
}
