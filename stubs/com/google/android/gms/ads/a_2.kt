// Stand-in for Google Mobile Ads' AdError (short name as the app writes it): a code and a message.
package com.google.android.gms.ads

open class a_2(private val code: Int, private val message: String) {
    fun a() = code

    fun c() = message

    override fun toString() = "code $code: $message"
}
