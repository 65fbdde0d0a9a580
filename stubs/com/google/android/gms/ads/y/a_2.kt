// Stand-in for Google Mobile Ads' AppOpenAd and its load callback a_3 (short names as the app
// writes them): b() loads, a() its ad unit id, c() sets the content callback, d() shows.
package com.google.android.gms.ads.y

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.f_2
import com.google.android.gms.ads.l_2
import com.google.android.gms.ads.m
import com.google.android.gms.ads.o

class a_2 private constructor(private val adUnitId: String) {
    private var callback: l_2? = null

    fun a() = adUnitId

    fun c(callback: l_2) {
        this.callback = callback
    }

    fun d(activity: Activity) = o.show(activity, callback)

    abstract class a_3 {
        open fun h(p0: m) {}

        open fun i(p0: a_2) {}
    }

    companion object {
        fun b(context: Context, adUnitId: String, request: f_2, orientation: Int, callback: a_3) =
            o.load(adUnitId, ::a_2, callback::i, callback::h)
    }
}
