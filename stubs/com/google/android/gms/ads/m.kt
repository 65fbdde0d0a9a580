// Stand-in for Google Mobile Ads' LoadAdError (short name as the app imports it).
package com.google.android.gms.ads

class m(code: Int, message: String) : a_2(code, message)
