/*
 * Abstract class joining the interstitial load callback with AdsInteractor; its TAG labels the
 * dialog-chance log lines.
 */
package app.ads.waterfall

abstract class WaterfallInteractor : AdFullScreenCallback(), AdsInteractor {
    companion object {
        val TAG = "AdsWatterfalInteractor"
    }

}
