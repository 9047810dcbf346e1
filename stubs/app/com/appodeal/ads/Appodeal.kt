// Stand-in for the Appodeal ads SDK (no registry serves it): only the members the app calls.
// cache() makes an ad loaded and calls its …Loaded callback; show() of a loaded ad returns true and
// calls shown, then (rewarded) finished, then closed; an interstitial or rewarded ad is then used up.
package com.appodeal.ads

import android.app.Activity
import android.content.Context

object Appodeal {
    // One bit per ad type, so types can be or-ed
    const val INTERSTITIAL = 1
    const val REWARDED_VIDEO = 2
    const val BANNER_VIEW = 4
    const val MREC = 8

    private val loaded = mutableSetOf<Int>()
    /** The eCPM that getPredictedEcpm answers for each ad type (0.0 when not set). */
    val predictedEcpm = mutableMapOf<Int, Double>()
    private var interstitialCallbacks: InterstitialCallbacks? = null
    private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null
    private var bannerCallbacks: BannerCallbacks? = null
    private var mrecCallbacks: MrecCallbacks? = null

    fun initialize(context: Context, appKey: String?, adTypes: Int) {}

    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks) { interstitialCallbacks = callbacks }
    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) { rewardedVideoCallbacks = callbacks }
    fun setBannerCallbacks(callbacks: BannerCallbacks) { bannerCallbacks = callbacks }
    fun setMrecCallbacks(callbacks: MrecCallbacks) { mrecCallbacks = callbacks }

    fun setBannerViewId(viewId: Int) {}
    fun setMrecViewId(viewId: Int) {}
    /** Loads happen only through cache() here. */
    fun setAutoCache(adTypes: Int, autoCache: Boolean) {}

    private fun types(adTypes: Int) = listOf(INTERSTITIAL, BANNER_VIEW, REWARDED_VIDEO, MREC).filter { adTypes and it == it }

    fun cache(activity: Activity, adTypes: Int, count: Int = 1) {
        for (type in types(adTypes)) {
            loaded.add(type)
            when (type) {
                INTERSTITIAL -> interstitialCallbacks?.onInterstitialLoaded(false)
                REWARDED_VIDEO -> rewardedVideoCallbacks?.onRewardedVideoLoaded(false)
                BANNER_VIEW -> bannerCallbacks?.onBannerLoaded(50, false)
                MREC -> mrecCallbacks?.onMrecLoaded(false)
            }
        }
    }

    fun isLoaded(adType: Int) = adType in loaded

    /**
     * Always true here, loaded or not; the SDK's canShow also weighs the placement's limits.
     */
    fun canShow(adType: Int) = true

    fun getPredictedEcpm(adType: Int) = predictedEcpm[adType] ?: 0.0

    fun show(activity: Activity, adType: Int): Boolean {
        if (adType !in loaded) return false
        when (adType) {
            INTERSTITIAL -> {
                loaded.remove(adType)
                interstitialCallbacks?.onInterstitialShown()
                interstitialCallbacks?.onInterstitialClosed()
            }
            REWARDED_VIDEO -> {
                loaded.remove(adType)
                rewardedVideoCallbacks?.onRewardedVideoShown()
                rewardedVideoCallbacks?.onRewardedVideoFinished(1.0, "coin")
                rewardedVideoCallbacks?.onRewardedVideoClosed(true)
            }
            BANNER_VIEW -> bannerCallbacks?.onBannerShown()
            MREC -> mrecCallbacks?.onMrecShown()
        }
        return true
    }

    fun hide(activity: Activity, adTypes: Int) {}

    fun destroy(adTypes: Int) {
        loaded.removeAll(types(adTypes).toSet())
    }
}
