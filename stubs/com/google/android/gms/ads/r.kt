// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (short name as the app imports it).
package com.google.android.gms.ads

interface r {
    fun onRewardEarned(item: com.google.android.gms.ads.g0.a_2)
}
