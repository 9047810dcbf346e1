// Stand-in for the Appodeal ads SDK's callback interfaces (no registry serves it): the events the
// app's Appodeal…Callbacks classes receive.
package com.appodeal.ads

interface InterstitialCallbacks {
    fun onInterstitialLoaded(isPrecache: Boolean)
    fun onInterstitialFailedToLoad()
    fun onInterstitialShown()
    fun onInterstitialShowFailed()
    fun onInterstitialClicked()
    fun onInterstitialClosed()
    fun onInterstitialExpired()
}

interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoShown()
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoFinished(amount: Double, currency: String)
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
    fun onRewardedVideoClicked()
}

interface BannerCallbacks {
    fun onBannerLoaded(height: Int, isPrecache: Boolean)
    fun onBannerFailedToLoad()
    fun onBannerShown()
    fun onBannerShowFailed()
    fun onBannerClicked()
    fun onBannerExpired()
}

interface MrecCallbacks {
    fun onMrecLoaded(isPrecache: Boolean)
    fun onMrecFailedToLoad()
    fun onMrecShown()
    fun onMrecShowFailed()
    fun onMrecClicked()
    fun onMrecExpired()
}
