package com.torbera.commons

import android.view.View
import kotlinx.coroutines.CoroutineScope

// The coroutines that CoinsDialog launches.

/**
 * The dialog's start on the dialogs queue: it is shown now, and the ads start unless the app is
 * pro.
 */
class StartCoroutine(private val dialog: CoinsDialog) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Marked as shown before the ads start.
        dialog.isShown = true
        if (!CoinsManager.isProVer())
            AppodealHelper.start()
    }
}

/**
 * The load button's work: the spinner while the ads load; the availability they end with then
 * sets the views through the dialog's observers.
 */
class LoadAdCoroutine(private val dialog: CoinsDialog) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The views switch to the spinner before loadAds suspends.
        dialog.btnLoadAd.visibility = View.GONE
        dialog.circularProgressBar.visibility = View.VISIBLE
        dialog.tvAds.visibility = View.GONE
        AppodealHelper.loadAds()
    }
}

/**
 * After an ad was shown: none is offered until the countdown is over and ads are loaded again.
 */
class RewardedAdCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared right after the reward, so the dialog stops offering an ad at once.
        AppodealHelper.available.value = false
    }
}
