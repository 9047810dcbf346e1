/*
 * Reacts to Appodeal rewarded video events: the reward is granted only when a video finishes, not
 * when it is shown, adding one coin, a session count and a timestamp to the one-day show history
 * saved as JSON. Closing restarts the countdown whether or not the video finished, and loading or
 * failing to load clears the wait flag.
 */
package com.torbera.commons

import com.appodeal.ads.RewardedVideoCallbacks
import com.google.gson.Gson

class AppodealRewardedCallbacks : RewardedVideoCallbacks {
    override fun onRewardedVideoFailedToLoad() {
        AppodealHelper.waitForRewarded = false
    }

    override fun onRewardedVideoShown() {

    }

    override fun onRewardedVideoFinished(amount: Double, currency: String) {
        CoinsManager.addCoins(1)
        AppodealHelper.sessionShownAd++
        AppodealHelper.showTimes!!.add(System.currentTimeMillis())
        // Keep only the show times of the last day
        val recentTimes = AppodealHelper.showTimes!!.filter { !AppodealHelper.isBeforeOneDayAgo(it) }
        // Refilled in place so AppodealHelper keeps the same list object.
        AppodealHelper.showTimes!!.clear()
        AppodealHelper.showTimes!!.addAll(recentTimes)
        Utils.sharedPreferences.edit()
            .putString("showTimes", Gson().toJson(AppodealHelper.showTimes))
            .apply()
    }

    override fun onRewardedVideoExpired() {

    }

    override fun onRewardedVideoClicked() {

    }

    override fun onRewardedVideoClosed(finished: Boolean) {
        AppodealHelper.resetTimer()
    }

    override fun onRewardedVideoShowFailed() {

    }

    override fun onRewardedVideoLoaded(isPrecache: Boolean) {
        AppodealHelper.waitForRewarded = false
    }

}
