/*
 * Receives Appodeal banner events for one activity: expiry, load failure and show failure are each
 * handed to a task launched on the IO dispatcher, while a loaded banner is shown right away only
 * if the app is not the pro version, ads are running and a banner view id was given.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerCallbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppodealBannerCallbacks(
    private val appodealBannerViewId: Int?,
    private val activity: MyActivity
) : BannerCallbacks{
    override fun onBannerExpired() {
        CoroutineScope(Dispatchers.IO).launch {
            BannerExpiredTask(activity)
        }
    }

    override fun onBannerClicked() {

    }

    override fun onBannerFailedToLoad() {
        CoroutineScope(Dispatchers.IO).launch {
            BannerFailedTask(activity)
        }
    }

    override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
        if (!CoinsManager.isProVer() && AppodealHelper.running && appodealBannerViewId != null) {
            // Checked last, so a loaded banner is still skipped whenever Appodeal reports it
            // cannot be shown.
            if (Appodeal.canShow(Appodeal.BANNER_VIEW)) {
                Appodeal.show(activity, Appodeal.BANNER_VIEW)
            }
        }
    }

    override fun onBannerShown() {

    }

    override fun onBannerShowFailed() {
        CoroutineScope(Dispatchers.IO).launch {
            BannerShowFailedTask(activity)
        }
    }
}
