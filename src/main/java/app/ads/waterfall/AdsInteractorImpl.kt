/*
 * Loads and shows interstitial, app-open and rewarded ads through the Google Mobile Ads SDK,
 * keeping at most one loaded ad of each kind. Interstitial and open loads walk numbered layers of
 * ad unit ids, moving to the next layer on failure and pausing once the layers run out; the
 * rewarded ad always uses one id. Both show paths share lastShowTime, intervalSeconds,
 * rewardGranted and one dismiss callback; closing an ad or failing to show it clears its slot,
 * notifies the callback and starts the next load. The singleton must be created after
 * AdsManager.init, whose AdsIds the constructor reads.
 */
package app.ads.waterfall

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import app.ads.AdsManager
import app.ads.LoadingDialog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Random

class AdsInteractorImpl(private var context: Context) : AdsInteractor {

    companion object {
        private var instance: AdsInteractor? = null

        fun getInstance(context: Context): AdsInteractor {
            if (instance == null) {
                instance = AdsInteractorImpl(context)
            }
            return instance!!
        }

        fun requireInstance(): AdsInteractor {
            if (instance == null) {
                throw RuntimeException("pleas call init() before access")
            }
            return instance!!
        }

    }

    /**
     * Starts at construction, so no interstitial or open ad can show until intervalSeconds have
     * passed; each shown interstitial or open ad restarts it.
     */
    private var lastShowTime: Long = System.currentTimeMillis()
    /**
     * Read once at construction; later interval changes in AdsIds are not picked up.
     */
    private var intervalSeconds: Long = AdsManager.getInstance().adsIds.getIntervalSeconds()
    private var loadingDialog: LoadingDialog? = null
    /**
     * Holds the flag from the latest showInterstitial or showOpenAd call and is passed to the
     * callback; a later show overwrites it.
     */
    private var rewardGranted = false;
    /**
     * Sums scores across showInterstitial calls and drops to 0 only when an interstitial actually
     * appears on screen.
     */
    private var accumulatedScore = 0
    private var callback: AdDismissCallback? = null
    private val logTag = "WaterfallInteractorv2"
    private var rewardLoading: Boolean = false
    private var fullLoading: Boolean = false
    private var openLoading: Boolean = false
    /**
     * Layers 1 through layerLimit are tried per cycle; once a retry count exceeds
     * layerLimitThreshold, loads stop and a pause of resetSeconds begins.
     */
    private val layerLimit = 4
    private val layerLimitThreshold = 4
    private val resetSeconds = 45
    /**
     * Incremented before each load attempt, so a fresh cycle requests layer 1 first.
     */
    private var fullLayer = 0
    private var openLayer = 0
    private var fullRetryCount = 0
    private var openRetryCount = 0
    private var fullLimitStart = 0L
    private var openLimitStart = 0L

    private fun needsFullLoad() = fullAd == null && !fullLoading
    private fun needsOpenLoad() = openAd == null && !openLoading
    private fun needsRewardLoad() = rewardAd == null && !rewardLoading

    /**
     * Draws an integer from 0 to 100 inclusive and returns true when it is at most the percent.
     * With 30, draws 0 to 30 pass, which is 31 of 101 values; a percent of 0 is raised to 1, so
     * draws 0 and 1 still pass.
     */
    fun shouldShowDialog(): Boolean {
        var percent = AdsManager.getInstance().adsIds.getDialogPercent()
        if (percent == 0F) {
            percent = 1F
        }
        val myNumber = Random().nextInt(101)
        Log.d(WaterfallInteractor.TAG, "isUseDialog $percent / $myNumber")
        if (myNumber <= percent) {
            return true
        }
        return false
    }

    /**
     * Shows whatever interstitial is held when the dialog closes; if the slot was cleared in the
     * meantime, nothing is shown.
     */
    private fun onDialogDismissed(activity: Activity, di: DialogInterface) {
        fullAd?.show(activity)
    }

    /**
     * Leaves rewardAd, the loading flags, the layers and the retry counts untouched, so a load
     * already in flight can still fill a slot after this returns.
     */
    override fun reset() {
        fullAd = null
        openAd = null
        callback = null
    }

    override fun loadAds() {
        if (needsFullLoad()) loadFullAd()
        if (needsOpenLoad()) loadOpenAd()
        if (needsRewardLoad()) loadRewardAd()
    }

    /**
     * Trace from a fresh state in which every load fails with a nonzero code: layers 1 to 4 are
     * requested and fullRetryCount reaches 4, then the fifth call finds layer 5 above layerLimit
     * and sets the count to 5. The next call only starts the pause clock. A call more than 45
     * seconds later clears the counters but still returns, and the call after that requests layer
     * 1 again.
     */
    private fun loadFullAd() {
        if (fullRetryCount > layerLimitThreshold) {
            if (fullLimitStart <= 0) {
                fullLimitStart = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - fullLimitStart > (resetSeconds * 1000)) {
                Log.d(logTag, ":full reset limit after $resetSeconds second")
                fullLimitStart = 0L
                fullLayer = 0
                fullRetryCount = 0
            }
            Log.d(logTag, ":full retry limit")
            return
        }
        fullLayer++
        if (fullLayer > layerLimit) {
            fullRetryCount = layerLimitThreshold + 1
            Log.d(logTag, ": full last layer && enable limit")
            return
        }
        val adId =
            AdsManager.getInstance().getAdIdByFormat(fullLayer, 1)
        // Set before the request so loadAds does not start a second interstitial load while this
        // one is pending.
        fullLoading = true
        InterstitialAd.load(
            context,
            adId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.d(logTag, ":full load failed layer $fullLayer as >> $adId error >>$loadAdError")
                    // Cleared even when no retry follows, so a later loadAds call can start a new
                    // load.
                    fullLoading = false
                    // A nonzero loadAdError.code moves on to the next layer. When it is 0, no further
                    // load starts until loadAds() runs again.
                    if (loadAdError.code != 0) {
                        Log.d(logTag, ":full start retry load ")
                        fullRetryCount++
                        loadFullAd()
                    }
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    Log.d(logTag, ": full load success layer $fullLayer  as ID ${ad.adUnitId}")
                    fullLoading = false
                    // Success restarts the waterfall: the next load after this ad is used begins
                    // at layer 1 with no retries counted.
                    fullLayer = 0
                    fullRetryCount = 0
                    fullAd = ad
                }
            }
        )
    }

    /**
     * Follows the same layer, retry and pause rules as loadFullAd, with separate counters; each
     * layer's id comes from AdsManager.getFullAdId, and the ad is requested in portrait
     * orientation.
     */
    private fun loadOpenAd() {
        if (openRetryCount > layerLimitThreshold) {
            if (openLimitStart <= 0) {
                openLimitStart = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - openLimitStart > (resetSeconds * 1000)) {
                Log.d(logTag, ":open reset limit after $resetSeconds second")
                openLimitStart = 0L
                openLayer = 0
                openRetryCount = 0
            }
            Log.d(logTag, ":open retry limit")
            return
        }
        openLayer++

        if (openLayer > layerLimit) {
            openRetryCount = layerLimitThreshold + 1
            Log.d(logTag, ": open last layer && enable limit")
            return
        }
        val adId =
            AdsManager.getInstance().getFullAdId(openLayer)
        openLoading = true
        AppOpenAd.load(
            context,
            adId,
            AdRequest.Builder().build(),
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.d(logTag, ":open load failed layer $openLayer as >> $adId error >>$loadAdError")
                    openLoading = false
                    if (loadAdError.code != 0) {
                        Log.d(logTag, ":open start retry load ")
                        openRetryCount++
                        loadOpenAd()
                    }
                }

                override fun onAdLoaded(ad: AppOpenAd) {
                    super.onAdLoaded(ad)
                    Log.d(logTag, ": open load success layer $openLayer  as ID ${ad.adUnitId}")
                    openLoading = false
                    openLayer = 0
                    openRetryCount = 0
                    openAd = ad
                }
            }
        )
    }

    /**
     * Always requests the id for layer 1, with no layer walk or retry; after a failure the slot
     * stays empty until loadAds calls this again.
     */
    private fun loadRewardAd() {
        rewardLoading = true
        RewardedAd.load(
            context,
            AdsManager.getInstance().getLayerAdId(1),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(logTag, ":startLoadReward err ${loadAdError.message}")
                    rewardLoading = false
                    Log.d(logTag, loadAdError.message)
                    rewardAd = null
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(logTag, ":startLoadReward succ")
                    rewardLoading = false
                    rewardAd = ad
                }

            }
        )

    }

    private var fullAd: InterstitialAd? = null
    private var openAd: AppOpenAd? = null
    private var rewardAd: RewardedAd? = null

    /**
     * The key is not used; one callback serves both interstitial and open ads, and each call
     * replaces the previous one.
     */
    override fun setCallback(key: String, callback: AdDismissCallback) {
        this.callback = callback
    }

    /**
     * Returns false only when no rewarded ad is loaded. Otherwise it shows the ad and returns true
     * without waiting for the outcome, and either closing the ad or failing to show it clears the
     * slot and requests a new one.
     */
    override fun showRewardAd(
        activity: Activity,
        item: String,
        onUserEarnedRewardListener: RewardListener
    ): Boolean {
        if (rewardAd == null) return false
        rewardAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                rewardAd = null
                loadRewardAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                rewardAd = null
                loadRewardAd()
            }
        }
        rewardAd?.show(activity, onUserEarnedRewardListener)
        return true
    }

    override fun prepareLoadingDialog(context: Context) {
        loadingDialog = LoadingDialog(context)
    }

    /**
     * The score is added on every call, whether or not an ad shows. Example: scores 40, 40 and 30
     * give 110 on the third call, which shows the ad if one is loaded and the interval has passed.
     * The parameter fullAd shadows the field, so this.fullAd is the loaded ad and the parameter
     * only sets rewardGranted.
     */
    override fun showInterstitial(
        activity: Activity,
        score: Int,
        fullAd: Boolean
    ): Boolean {
        accumulatedScore += score
        // The interval check uses integer division, which truncates: 29.9 seconds since the last
        // show counts as 29, which fails an interval of 30.
        if (this.fullAd != null && accumulatedScore >= 100 &&
            (System.currentTimeMillis() - lastShowTime) / 1000 >= intervalSeconds
        ) {
            rewardGranted = fullAd
            this.fullAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    Log.d(logTag, ": onAdDismissedFullScreenContent")
                    // A shown interstitial cannot be shown again, so the slot is emptied before
                    // the replacement load; while the retry limit is active, loadFullAd returns
                    // without making a request.
                    this@AdsInteractorImpl.fullAd = null
                    callback?.onDismissed(rewardGranted)
                    loadFullAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    Log.d(logTag, ": onAdFailedToShowFullScreenContent$adError")
                    this@AdsInteractorImpl.fullAd = null
                    callback?.onDismissed(rewardGranted)
                    loadFullAd()
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    Log.d(logTag, ": onAdShowedFullScreenContent")
                    // The score and the interval clock are reset only here, so a failed show keeps
                    // the accumulated score for the next call.
                    accumulatedScore = 0
                    lastShowTime = System.currentTimeMillis()
                }
            }
            // On the dialog path, the display waits until the dialog is dismissed. A dialog that
            // cannot show leaves the ad to show at once.
            if (shouldShowDialog() && loadingDialog?.canShow() == true) {
                // the interstitial is shown once the loading dialog is dismissed
                loadingDialog?.show()
                // The listener is attached after show(), and the method still returns true even
                // though the ad appears only once the dialog closes.
                loadingDialog?.setOnDismissListener { di ->
                    onDialogDismissed(activity, di)
                }
            } else {
                this.fullAd?.show(activity)
            }

            return true
        }
        Log.d(logTag, ":requestAds skip ads")
        return false
    }

    /**
     * Gated only by a loaded ad and the interval, not by score; showing it also restarts
     * lastShowTime, which delays the next interstitial as well. The release value becomes
     * rewardGranted for the dismiss callback.
     */
    override fun showOpenAd(activity: Activity, release: Boolean): Boolean {
        if (openAd != null && (System.currentTimeMillis() - lastShowTime) / 1000 >= intervalSeconds) {
            rewardGranted = release
            openAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    Log.d(logTag, ": onAdDismissedFullScreenContent")
                    this@AdsInteractorImpl.openAd = null
                    callback?.onDismissed(rewardGranted)
                    loadOpenAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    Log.d(logTag, ": onAdFailedToShowFullScreenContent$adError")
                    this@AdsInteractorImpl.openAd = null
                    callback?.onDismissed(rewardGranted)
                    loadOpenAd()
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    Log.d(logTag, ": onAdShowedFullScreenContent")
                    lastShowTime = System.currentTimeMillis()
                }
            }
            openAd?.show(activity)
            return true
        }
        Log.d(logTag, ":requestAds OpenAds not ready")
        return false
    }


}
