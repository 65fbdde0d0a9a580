// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (short names as the app writes them):
// h() failed to load, i() loaded.
package com.google.android.gms.ads.d0

import com.google.android.gms.ads.m

abstract class b_2 {
    open fun h(p0: m) {}

    open fun i(p0: a_2) {}
}
