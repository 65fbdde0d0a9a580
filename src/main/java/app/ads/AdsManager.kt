/*
 * Maps layer numbers and format codes to ad unit ids by delegating to an AdsIds held in a single
 * process-wide AdsManager. init must run before anything else: it builds that instance, stores the
 * AdsIds, registers test device ids with the Mobile Ads SDK, starts the SDK and creates the
 * AdsInteractorImpl singleton. getInstance dereferences with !!, so calling it before init throws
 * NullPointerException.
 */
package app.ads

import android.content.Context
import app.ads.waterfall.AdsInteractorImpl
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

class AdsManager {
    companion object {
        private var instance: AdsManager? = null

        fun getInstance(): AdsManager {
            return instance!!
        }

        fun init(context: Context, adsIds: AdsIds) {
            instance = AdsManager()
            // Must come before the AdsInteractorImpl.getInstance call below, because
            // AdsInteractorImpl reads the interval from AdsManager.getInstance().adsIds while it
            // is being constructed.
            getInstance().adsIds = adsIds
            val testDeviceIds = mutableListOf("B3EEABB8EE11C2BE770B684D95219ECB" )
            testDeviceIds.add(adsIds.getAppId(1))
            val configuration =
                RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            MobileAds.initialize(context)
            AdsInteractorImpl.getInstance(context)
        }
    }

    lateinit var adsIds: AdsIds

    fun getAdIdByMode(layerId: Int, layerMode: Int): String {
        return if (layerMode == 1) adsIds.getInterstitialLayerId(layerId) else adsIds.getFullLayerId(layerId)
    }

    /**
     * Format 1 gives the interstitial id, 2 native and 3 rewarded; any other value, such as 0,
     * falls through to the banner id.
     */
    fun getAdIdByFormat(layerId: Int, format: Int): String {
        if (format == 1) return adsIds.getInterstitialAdId(layerId)
        else if (format == 2)
            return adsIds.getNativeAdId(layerId)
        else if (format == 3)
            return adsIds.getRewardAdId(layerId)
        return adsIds.getBannerAdId(layerId)
    }

    fun getOpenAdId(layerId: Int, format: Int): String {
        return if (format == 1) adsIds.getOpenLayerId(layerId) else adsIds.getOpenAdId(layerId)
    }

    fun getFullAdId(layerId: Int): String {
        return adsIds.getFullAdId(layerId)
    }

    fun resetAds() {
        (AdsInteractorImpl.requireInstance()).reset()
    }

    fun getLayerAdId(layerId: Int): String {
        return adsIds.getLayerAdId(layerId)
    }
}
