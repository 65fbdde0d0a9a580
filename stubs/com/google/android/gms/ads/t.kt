// Stand-in for Google Mobile Ads' RequestConfiguration and its builder (short names as the app
// writes them).
package com.google.android.gms.ads

class t {
    class a_2 {
        fun b(testDeviceIds: List<String>) = this

        fun a() = t()
    }
}
