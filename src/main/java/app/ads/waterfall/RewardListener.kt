/*
 * Kotlin functional interface over the SDK's reward listener, so a lambda can be passed as the
 * listener.
 */
package app.ads.waterfall

import com.google.android.gms.ads.OnUserEarnedRewardListener

fun interface RewardListener : OnUserEarnedRewardListener
