/*
 * Holds the shared ad state as a singleton and drives Appodeal through it. init hands the keys,
 * view ids and limits to a task on the main thread, and checkConsent runs the Appodeal and AdMob
 * consent flows. start and stop turn MREC and banner display on and off, guarded by the waiting
 * flag so only one acts at a time, and loadAds fetches interstitial and rewarded ads before
 * publishing their availability. The ad callbacks and the reset timer read and write the volatile
 * fields here, while isLoadAvailable and getRewardedAd decide whether a full-screen ad may be
 * loaded and which type to show.
 */
package com.torbera.commons

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.appodeal.ads.Appodeal
import com.appodeal.consent.ConsentManager
import com.appodeal.consent.ConsentManagerError
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppodealHelper {
    /**
     * Length of the countdown started by resetTimer and run by AppodealResetTimer, in seconds: 60.
     */
    const val MAX_WAITING_SEC = 60 * 1
    /**
     * Coin balance at or above which isLoadAvailable returns -4.
     */
    private const val MAX_IN_APP_COINS = 10
    val available = MutableLiveData(false)
    val waitingSec = MutableLiveData(-1)

    const val TAG = "AppodealCallback"

    @Volatile
    internal lateinit var consentInformation: ConsentInformation
    // Number of consent flows (Appodeal and AdMob) that have not finished yet
    @Volatile
    internal var consentState = 0
    /**
     * Set while start or stop is in progress; each of them polls until it is false before acting,
     * so the two never interleave.
     */
    @Volatile
    private var waiting = false
    @Volatile
    var loadingInterstitial = false
    @Volatile
    var loadingRewarded = false
    /**
     * True between a completed start and a completed stop; the banner and MREC callbacks only show
     * ads while it is set.
     */
    @Volatile
    internal var running = false
    @Volatile
    var inited = false
    @Volatile
    internal var waitForInterstitial = false
    @Volatile
    internal var waitForRewarded = false
    @Volatile
    internal var sessionShownAd = 0
    @Volatile
    internal var firstOpen = true
    @Volatile
    internal var maxSessionAd = 5
    @Volatile
    internal var maxDailyAd = 8
    @Volatile
    internal var mRecViewId: Int? = null
    @Volatile
    internal var bannerViewId: Int? = null

    /**
     * Epoch-millisecond times of shown ads, pruned to the last day by the ad callbacks and saved
     * as JSON; isLoadAvailable counts them against maxDailyAd.
     */
    @Volatile
    internal var showTimes: ArrayList<Long>? = ArrayList()

    @Volatile
    internal var mAdmobKey: String? = null

    /**
     * Forwards each new version string to a task launched on the IO dispatcher.
     */
    val proVersionObserver: Observer<String> = Observer { newVersion: String -> onProVersionChanged(newVersion) }

    /**
     * The UMP form flow calls this when it ends, with null when there was no error, so the AdMob
     * flow counts as finished either way.
     */
    private fun onConsentFormError(error: FormError?) {
        consentState--
    }

    private fun onConsentManagerError(error: ConsentManagerError?) {
        consentState--
    }

    private fun onConsentRequestFailed(error: FormError) {
        consentState--
    }

    private fun showConsentForm(activity: MyActivity) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError: FormError? ->
            onConsentFormError(
                formError
            )
        }
    }

    private fun onProVersionChanged(newVersion: String) {
        CoroutineScope(Dispatchers.IO).launch {
            ProVersionChangeTask(newVersion)
        }
    }

    /**
     * consentState is set to 2 and drops by one as each flow finishes or turns out not to be
     * needed. With no activity instance it returns without touching the counter.
     * consentInformation must already be assigned, because it is lateinit and reading it otherwise
     * throws.
     */
    @Synchronized
    internal fun checkConsent() {
        val activity = MyActivity.instance ?: return
        consentState = 2
        //Appodeal
        if (!ConsentManager.canShowAds()) {
            ConsentManager.loadAndShowConsentFormIfRequired(activity) { consentManagerError ->
                onConsentManagerError(
                    consentManagerError
                )
            }
        } else {
            consentState--
        }
        //Admob
        if (!consentInformation.canRequestAds()) {
            val mParams = ConsentRequestParameters.Builder()
                .setAdMobAppId(mAdmobKey)
                .setTagForUnderAgeOfConsent(false)
                .build()
            // On a successful update the form is loaded and shown if required; on failure the
            // counter drops at once.
            consentInformation.requestConsentInfoUpdate(
                activity,
                mParams,
                {
                    showConsentForm(activity)
                }
            ) { formError -> onConsentRequestFailed(formError) }
        } else {
            consentState--
        }
    }

    /**
     * The flag is raised before the task is launched, so loadAds sees the load as pending straight
     * away.
     */
    private fun loadInterstitial() {
        val activity = MyActivity.instance ?: return
        loadingInterstitial = true
        CoroutineScope(Dispatchers.IO).launch {
            LoadInterstitialTask(activity)
        }
    }

    private fun loadRewarded() {
        val activity = MyActivity.instance ?: return
        loadingRewarded = true
        CoroutineScope(Dispatchers.IO).launch {
            LoadRewardedTask(activity)
        }
    }

    /**
     * Returns without change when there is no activity, when not inited or when already running.
     * Otherwise it runs the main-thread start task and attaches and shows MREC and banner for
     * whichever view ids are set. It then marks ads running, restarts the countdown, caches 10 of
     * each view type and enables auto-caching for those two only, leaving interstitial and
     * rewarded ads to loadAds.
     */
    internal suspend fun start() {
        val activity = MyActivity.instance ?: return
        // Polling every 100 ms lets a concurrent start or stop finish first, so the checks below
        // see its result.
        while (waiting)
            delay(100)
        if (!inited)
            return
        if (running) return

        waiting = true
        withContext(Dispatchers.Main) {
            StartMainTask(activity)
        }

        mRecViewId?.let {
            Appodeal.setMrecViewId(it)
            Appodeal.show(activity, Appodeal.MREC)
        }
        bannerViewId?.let {
            Appodeal.setBannerViewId(it)
            Appodeal.show(activity, Appodeal.BANNER_VIEW)
        }
        running = true
        resetTimer()

        Appodeal.cache(activity, Appodeal.MREC, 10)
        Appodeal.cache(activity, Appodeal.BANNER_VIEW, 10)

        Appodeal.setAutoCache(Appodeal.MREC or Appodeal.BANNER_VIEW, true)
        Appodeal.setAutoCache(Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO, false)
        waiting = false
    }

    /**
     * Auto-caching is turned off before the guard checks, so it is disabled even when stop then
     * returns early. Otherwise it runs the main-thread stop task, destroys interstitial and
     * rewarded ads and clears running.
     */
    internal suspend fun stop() {
        val activity = MyActivity.instance ?: return
        Appodeal.setAutoCache(Appodeal.MREC or Appodeal.BANNER_VIEW, false)
        Appodeal.setAutoCache(Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO, false)
        while (waiting)
            delay(100)
        if (!inited)
            return
        if (!running) return

        waiting = true
        withContext(Dispatchers.Main) {
            StopMainTask(activity)
        }

        Appodeal.destroy(Appodeal.INTERSTITIAL)
        Appodeal.destroy(Appodeal.REWARDED_VIDEO)
        running = false
        waiting = false
    }

    /**
     * Each status needs the ad both loaded and allowed to show; the pair is posted through a task
     * on the main thread.
     */
    private suspend fun updateAvailableStatus() {
        if (!running || CoinsManager.isProVer())
            return
        val statusInterstitial =
            Appodeal.isLoaded(Appodeal.INTERSTITIAL) && Appodeal.canShow(Appodeal.INTERSTITIAL)
        val statusRewarded =
            Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) && Appodeal.canShow(Appodeal.REWARDED_VIDEO)
        withContext(Dispatchers.Main) {
            UpdateStatusTask(statusInterstitial, statusRewarded)
        }
    }

    /**
     * Picks the full-screen ad type with the higher predicted eCPM among those loaded and
     * showable, returning Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO, or -1 when neither is
     * ready. A type that is not ready scores -1.0 and so loses to any ready one, and ties go to
     * the interstitial. Example: interstitial not ready (-1.0) and rewarded at 0.8 gives
     * REWARDED_VIDEO; both at 1.5 gives INTERSTITIAL.
     */
    @Synchronized
    fun getRewardedAd(): Int {
        val NONE = -1.0
        val ecpmInterstitial = if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)
            && Appodeal.canShow(Appodeal.INTERSTITIAL)
        ) Appodeal.getPredictedEcpm(Appodeal.INTERSTITIAL) else NONE
        val ecpmRewarded = if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)
            && Appodeal.canShow(Appodeal.REWARDED_VIDEO)
        ) Appodeal.getPredictedEcpm(Appodeal.REWARDED_VIDEO) else NONE
        return if (ecpmInterstitial >= 0.0 || ecpmRewarded >= 0.0) {
            if (ecpmInterstitial >= ecpmRewarded) {
                Appodeal.INTERSTITIAL
            } else {
                Appodeal.REWARDED_VIDEO
            }
        } else NONE.toInt()
    }

    /**
     * Returns at once; the work runs in a task on the main scope, which receives the daily limit
     * before the session limit.
     */
    fun init(
        appodealKey: String?,
        admobKey: String?,
        appodealMRecViewId: Int?,
        appodealBannerViewId: Int?,
        mMaxSessionAd: Int?,
        mMaxDailyAd: Int?
    ) {
        MainScope().launch {
            InitTask(admobKey, appodealKey, appodealMRecViewId, appodealBannerViewId, mMaxDailyAd, mMaxSessionAd)
        }
    }

    /**
     * True only for times strictly older than 24 hours, 86,400,000 ms before now; that product
     * fits in an Int.
     */
    fun isBeforeOneDayAgo(timeInMillis: Long): Boolean {
        val oneDayAgo: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000
        return timeInMillis < oneDayAgo
    }

    /**
     * Returns 0 when a new ad may be loaded, otherwise the code of the first failing check: -1 not
     * inited, -2 daily limit reached, -3 session limit reached, -4 coin balance at least
     * MAX_IN_APP_COINS. Example: with maxDailyAd 8 and 8 shows in the last 24 hours it returns -2
     * even if the session count is also over its limit. A null coin value counts as 0.
     */
    fun isLoadAvailable(): Int {
        if (!inited)
            return -1
        if (showTimes!!.count {
                !isBeforeOneDayAgo(it)
            } >= maxDailyAd)
            return -2
        if (sessionShownAd >= maxSessionAd)
            return -3
        if ((CoinsManager.coins.value ?: 0) >= MAX_IN_APP_COINS)
            return -4
        return 0
    }

    /**
     * Polls every 500 ms until both loading flags are false, then refreshes availability.
     */
    suspend fun loadAds(){
        loadRewarded()
        loadInterstitial()
        while (loadingInterstitial || loadingRewarded)
            delay(500)
        updateAvailableStatus()

    }

    /**
     * Each call launches a new countdown task with MAX_WAITING_SEC.
     */
    fun resetTimer() {
        CoroutineScope(Dispatchers.IO).launch {
            ResetTimerTask(MAX_WAITING_SEC)
        }
    }
}
