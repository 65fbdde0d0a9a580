/*
 * Receives the show call's flag once an interstitial or open ad closes.
 */
package app.ads.waterfall

interface AdDismissCallback {
    fun onDismissed(isRewarded: Boolean)
}
