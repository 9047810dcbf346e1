package com.torbera.commons

import android.os.CountDownTimer
import com.appodeal.ads.Appodeal
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// The tasks that AppodealHelper, AppodealResetTimer and the banner and MREC callbacks run in
// their coroutines.

/** How long a banner or MREC that failed waits before it is loaded again. */
private const val RETRY_DELAY_MS = 30_000L

/** The countdown that runs now; a reset cancels it and starts another. */
@Volatile
private var countdown: CountDownTimer? = null

/**
 * AppodealHelper.init's work (on Main): the AdMob key, the view ids and the caps (a null cap keeps
 * the default), the show times of earlier runs, the interstitial and rewarded callbacks, the SDK
 * with the Appodeal key, then the pro-version listener.
 */
internal suspend fun InitTask(
    admobKey: String?,
    appodealKey: String?,
    appodealMRecViewId: Int?,
    appodealBannerViewId: Int?,
    mMaxDailyAd: Int?,
    mMaxSessionAd: Int?
) {
    val application = MyApplication.getInstance()
    AppodealHelper.mAdmobKey = admobKey
    AppodealHelper.mRecViewId = appodealMRecViewId
    AppodealHelper.bannerViewId = appodealBannerViewId
    mMaxDailyAd?.let { AppodealHelper.maxDailyAd = it }
    mMaxSessionAd?.let { AppodealHelper.maxSessionAd = it }
    Utils.sharedPreferences.getString("showTimes", null)?.let {
        // The show times saved by an earlier run, stored as a JSON array of longs.
        AppodealHelper.showTimes = Gson().fromJson(it, Array<Long>::class.java).toCollection(ArrayList())
    }
    AppodealHelper.consentInformation = UserMessagingPlatform.getConsentInformation(application)
    Appodeal.setInterstitialCallbacks(AppodealInterstitialCallbacks())
    Appodeal.setRewardedVideoCallbacks(AppodealRewardedCallbacks())
    Appodeal.initialize(
        application,
        appodealKey,
        Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO or Appodeal.BANNER_VIEW or Appodeal.MREC
    )
    // Set only once initialize has been called.
    AppodealHelper.inited = true
    CoinsManager.addProListener(AppodealHelper::proVersionObserver)
}

/**
 * start()'s part on the main thread: the banner and MREC callbacks on the activity that shows them,
 * and the consent check.
 */
internal suspend fun StartMainTask(activity: MyActivity) {
    Appodeal.setBannerCallbacks(AppodealBannerCallbacks(AppodealHelper.bannerViewId, activity))
    Appodeal.setMrecCallbacks(AppodealMrecCallbacks(activity, AppodealHelper.mRecViewId))
    AppodealHelper.checkConsent()
}

/** stop()'s part on the main thread: the banner and MREC are hidden. */
internal suspend fun StopMainTask(activity: MyActivity) {
    Appodeal.hide(activity, Appodeal.MREC or Appodeal.BANNER_VIEW)
}

/** An ad is available when an interstitial or a rewarded video can be shown. */
internal suspend fun UpdateStatusTask(statusInterstitial: Boolean, statusRewarded: Boolean) {
    AppodealHelper.available.value = statusInterstitial || statusRewarded
}

/** Loads an interstitial unless one is loaded; its load callbacks clear waitForInterstitial. */
internal suspend fun LoadInterstitialTask(activity: MyActivity) {
    // Starts true only when nothing is loaded, so a loaded interstitial skips both the cache call
    // and the wait.
    AppodealHelper.waitForInterstitial = !Appodeal.isLoaded(Appodeal.INTERSTITIAL)
    if (AppodealHelper.waitForInterstitial)
        withContext(Dispatchers.Main) { Appodeal.cache(activity, Appodeal.INTERSTITIAL, 1) }
    // Polled every 100 ms until a load callback clears the flag; loadingInterstitial is reset only
    // after that.
    while (AppodealHelper.waitForInterstitial)
        delay(100)
    AppodealHelper.loadingInterstitial = false
}

/** Loads a rewarded video unless one is loaded; its load callbacks clear waitForRewarded. */
internal suspend fun LoadRewardedTask(activity: MyActivity) {
    AppodealHelper.waitForRewarded = !Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)
    if (AppodealHelper.waitForRewarded)
        withContext(Dispatchers.Main) { Appodeal.cache(activity, Appodeal.REWARDED_VIDEO, 1) }
    // Same wait as for interstitials, cleared by the rewarded load callbacks.
    while (AppodealHelper.waitForRewarded)
        delay(100)
    AppodealHelper.loadingRewarded = false
}

/** The app turned pro: the ads stop and none is offered any more. */
internal suspend fun ProVersionChangeTask(newVersion: String) {
    // An empty version is not pro, so nothing changes.
    if (newVersion.isEmpty()) return
    AppodealHelper.stop()
    withContext(Dispatchers.Main) { AppodealHelper.available.value = false }
}

/** Starts the countdown of seconds before the next ad, in place of the one running. */
internal suspend fun ResetTimerTask(seconds: Int) = withContext(Dispatchers.Main) {
    // The old countdown is cancelled before the new one starts.
    countdown?.cancel()
    AppodealHelper.waitingSec.value = seconds
    // The Ref lets the timer reach itself, so its ticks can compare it with countdown.
    val timer = Ref.ObjectRef<CountDownTimer>()
    timer.element = AppodealResetTimer(timer)
    countdown = timer.element
    timer.element.start()
}

/** One second less; a tick of a countdown that a reset has replaced stops that countdown instead. */
internal suspend fun TimerTickTask(timer: Ref.ObjectRef<CountDownTimer>) {
    // Compared by identity, so a replaced countdown that still ticks cancels itself and does not
    // touch waitingSec.
    if (timer.element !== countdown) {
        timer.element.cancel()
        return
    }
    // Never below 0; a null value counts as 0.
    AppodealHelper.waitingSec.value = maxOf((AppodealHelper.waitingSec.value ?: 0) - 1, 0)
}

/** The countdown of seconds is over: an ad may be loaded. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun TimerFinishTask(seconds: Int) {
    AppodealHelper.waitingSec.value = 0
}

/** Loads a banner or MREC again while the ads run; its load callback then shows it. */
private suspend fun cacheAgain(activity: MyActivity, adType: Int) = withContext(Dispatchers.Main) {
    // No reload while the ads are stopped or the app is pro.
    if (AppodealHelper.running && !CoinsManager.isProVer())
        Appodeal.cache(activity, adType, 10)
}

internal suspend fun BannerExpiredTask(activity: MyActivity) = cacheAgain(activity, Appodeal.BANNER_VIEW)

internal suspend fun BannerFailedTask(activity: MyActivity) {
    // A failed load waits RETRY_DELAY_MS (30 s) before the next try.
    delay(RETRY_DELAY_MS)
    cacheAgain(activity, Appodeal.BANNER_VIEW)
}

/**
 * A failure to show is retried at once, unlike a failed load.
 */
internal suspend fun BannerShowFailedTask(activity: MyActivity) = cacheAgain(activity, Appodeal.BANNER_VIEW)

internal suspend fun MrecExpiredTask(activity: MyActivity) = cacheAgain(activity, Appodeal.MREC)

internal suspend fun MrecFailedTask(activity: MyActivity) {
    delay(RETRY_DELAY_MS)
    cacheAgain(activity, Appodeal.MREC)
}

internal suspend fun MrecShowFailedTask(activity: MyActivity) = cacheAgain(activity, Appodeal.MREC)
