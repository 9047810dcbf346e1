/*
 * Reacts to Appodeal MREC events for one activity: a loaded MREC is shown at once when the app is
 * not the pro version, ads are running, an MREC view id was given and Appodeal says it can be
 * shown. Load failure, show failure and expiry are each passed to a task on the IO dispatcher.
 */
package com.torbera.commons

import com.appodeal.ads.Appodeal
import com.appodeal.ads.MrecCallbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppodealMrecCallbacks(
    private val activity: MyActivity,
    private val appodealMRecViewId: Int?
) : MrecCallbacks{
    override fun onMrecFailedToLoad() {
        CoroutineScope(Dispatchers.IO).launch {
            MrecFailedTask(activity)
        }
    }

    override fun onMrecShown() {

    }

    override fun onMrecClicked() {

    }

    override fun onMrecShowFailed() {
        CoroutineScope(Dispatchers.IO).launch {
            MrecShowFailedTask(activity)
        }
    }

    override fun onMrecExpired() {
        CoroutineScope(Dispatchers.IO).launch {
            MrecExpiredTask(activity)
        }
    }

    override fun onMrecLoaded(isPrecache: Boolean) {
        if (!CoinsManager.isProVer() && AppodealHelper.running && appodealMRecViewId != null) {
            if (Appodeal.canShow(Appodeal.MREC)) {
                Appodeal.show(activity, Appodeal.MREC)
            }
        }
    }

}
