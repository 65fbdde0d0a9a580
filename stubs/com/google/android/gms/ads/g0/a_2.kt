// Stand-in for Google Mobile Ads' RewardItem (short names as the app writes them): a() its type,
// b() its amount.
package com.google.android.gms.ads.g0

class a_2(private val type: String, private val amount: Int) {
    fun a() = type

    fun b() = amount
}
