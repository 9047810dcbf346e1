/*
 * Reacts to Appodeal interstitial events: a shown interstitial earns one coin, counts toward the
 * session limit and adds a timestamp to the saved one-day show history. Closing it restarts the
 * countdown, and loading or failing to load clears the wait flag.
 */
package com.torbera.commons

import com.appodeal.ads.InterstitialCallbacks
import com.google.gson.Gson

class AppodealInterstitialCallbacks : InterstitialCallbacks{
    override fun onInterstitialShown() {
        CoinsManager.addCoins(1)
        AppodealHelper.sessionShownAd++
        AppodealHelper.showTimes!!.add(System.currentTimeMillis())
        // Keep only the show times of the last day
        val recentTimes = AppodealHelper.showTimes!!.filter { !AppodealHelper.isBeforeOneDayAgo(it) }
        // Refilling in place keeps the list object AppodealHelper holds. Example: entries at
        // now-25h and now-2h plus the new one leave two.
        AppodealHelper.showTimes!!.clear()
        AppodealHelper.showTimes!!.addAll(recentTimes)
        Utils.sharedPreferences.edit()
            .putString("showTimes", Gson().toJson(AppodealHelper.showTimes))
            .apply()
    }

    override fun onInterstitialClicked() {

    }

    override fun onInterstitialClosed() {
        AppodealHelper.resetTimer()
    }

    override fun onInterstitialExpired() {

    }

    override fun onInterstitialFailedToLoad() {
        AppodealHelper.waitForInterstitial = false
    }

    override fun onInterstitialShowFailed() {

    }

    override fun onInterstitialLoaded(isPrecache: Boolean) {
        AppodealHelper.waitForInterstitial = false
    }

}
