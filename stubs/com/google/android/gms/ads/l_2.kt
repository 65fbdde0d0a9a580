// Stand-in for Google Mobile Ads' FullScreenContentCallback (short names as the app writes them):
// b() dismissed, c(error) failed to show, e() shown.
package com.google.android.gms.ads

abstract class l_2 {
    open fun b() {}

    open fun c(p0: a_2) {}

    open fun e() {}
}
