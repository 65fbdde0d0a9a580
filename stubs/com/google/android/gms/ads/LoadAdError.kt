// Stand-in for Google Mobile Ads' LoadAdError.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
