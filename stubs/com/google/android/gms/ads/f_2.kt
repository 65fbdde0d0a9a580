// Stand-in for Google Mobile Ads' AdRequest and its builder (short names as the app writes them).
package com.google.android.gms.ads

class f_2 {
    class a_2 {
        fun c() = f_2()
    }
}
