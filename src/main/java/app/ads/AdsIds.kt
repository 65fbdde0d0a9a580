package app.ads

interface AdsIds {
    fun getAppId(format: Int): String
    fun getLayerAdId(layerId: Int): String
    fun getFullAdId(layerId: Int): String
    fun getBannerAdId(layerId: Int): String
    fun getNativeAdId(layerId: Int): String
    fun getInterstitialAdId(layerId: Int): String
    fun getOpenAdId(layerId: Int): String
    fun getRewardAdId(layerId: Int): String
    fun getOpenLayerId(layerId: Int): String
    fun getFullLayerId(layerId: Int): String
    fun getInterstitialLayerId(layerId: Int): String
    /**
     * Compared against the time since the last shown ad; interstitials and open ads measure that
     * time in whole seconds.
     */
    fun getIntervalSeconds(): Long
    fun getLayerCount(): Int
    // chance out of 100 of showing the loading dialog before an interstitial; 0 is treated as 1
    fun getDialogPercent(): Float

}
