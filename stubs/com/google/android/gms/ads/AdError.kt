// Stand-in for Google Mobile Ads' AdError: a code and a message.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String) {
    override fun toString() = "code $code: $message"
}
