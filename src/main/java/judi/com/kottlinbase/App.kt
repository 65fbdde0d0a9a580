/*
 * Runs before any screen starts: it initialises the preferences singleton, starts the ads manager
 * with AppAdsIds, then loads OpenCV. AppAdsIds answers the ads manager's lookups by joining a
 * fixed prefix with the format or layer number it is given.
 */
package judi.com.kottlinbase

import android.app.Application
import app.ads.AdsIds
import app.ads.AdsManager
import app.settings.AppPrefs
import org.opencv.android.OpenCVLoader

/**
 * Prepares what the screens expect at their start: the preferences, the ads waterfall with the
 * app's ids, and OpenCV's natives for the segmenters.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AppPrefs.getInstance().init(this)
        AdsManager.init(this, AppAdsIds())
        // initDebug loads the OpenCV native libraries packaged with the app, without the separate
        // OpenCV Manager service.
        OpenCVLoader.initDebug()
    }
}

/** The app's ad unit ids, one per format and waterfall layer. */
class AppAdsIds : AdsIds {
    /**
     * Each id is a prefix plus the number, e.g. format 1 gives "app-1" and layer 2 gives
     * "banner-2".
     */
    override fun getAppId(format: Int) = "app-$format"
    override fun getLayerAdId(layerId: Int) = "layer-$layerId"
    override fun getFullAdId(layerId: Int) = "full-$layerId"
    override fun getBannerAdId(layerId: Int) = "banner-$layerId"
    override fun getNativeAdId(layerId: Int) = "native-$layerId"
    override fun getInterstitialAdId(layerId: Int) = "interstitial-$layerId"
    override fun getOpenAdId(layerId: Int) = "open-$layerId"
    override fun getRewardAdId(layerId: Int) = "reward-$layerId"
    override fun getOpenLayerId(layerId: Int) = "open-layer-$layerId"
    override fun getFullLayerId(layerId: Int) = "full-layer-$layerId"
    override fun getInterstitialLayerId(layerId: Int) = "interstitial-layer-$layerId"
    /**
     * Fixed answers, the same on every call: a 30-second interval, four layers and 50 for the
     * dialog percent.
     */
    override fun getIntervalSeconds() = 30L
    override fun getLayerCount() = 4
    override fun getDialogPercent() = 50f
}
