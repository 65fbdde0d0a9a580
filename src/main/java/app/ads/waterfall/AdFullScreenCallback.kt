/*
 * Abstract base that inherits the SDK's interstitial load callback without adding members.
 */
package app.ads.waterfall

abstract class AdFullScreenCallback : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback()
