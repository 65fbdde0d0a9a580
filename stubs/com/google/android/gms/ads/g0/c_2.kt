// Stand-in for Google Mobile Ads' RewardedAdLoadCallback (short names as the app writes them):
// h() failed to load, i() loaded.
package com.google.android.gms.ads.g0

import com.google.android.gms.ads.m

abstract class c_2 {
    open fun h(p0: m) {}

    open fun i(p0: b_2) {}
}
