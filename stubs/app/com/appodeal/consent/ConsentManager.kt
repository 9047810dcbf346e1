// Stand-in for Appodeal's consent manager (no registry serves it): consent says ads may be shown,
// so no form is ever needed.
package com.appodeal.consent

import android.app.Activity

class ConsentManagerError(val message: String)

object ConsentManager {
    fun canShowAds() = true

    /** No form is required: the listener is called at once with no error. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (ConsentManagerError?) -> Unit) {
        onDismissed(null)
    }
}
