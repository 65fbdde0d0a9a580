// Stand-in for Google Mobile Ads' RewardItem: the reward's type and amount.
package com.google.android.gms.ads.rewarded

class RewardItem(val type: String, val amount: Int)
