// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump; Maven Central
// doesn't serve it): consent says ads may be requested, so no form is ever needed.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(val adMobAppId: String?, val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var adMobAppId: String? = null
        private var tagForUnderAgeOfConsent = false
        fun setAdMobAppId(adMobAppId: String?) = apply { this.adMobAppId = adMobAppId }
        fun setTagForUnderAgeOfConsent(tag: Boolean) = apply { tagForUnderAgeOfConsent = tag }
        fun build() = ConsentRequestParameters(adMobAppId, tagForUnderAgeOfConsent)
    }
}

class ConsentInformation {
    /**
     * Always true here; UMP answers false until consent is obtained or not required.
     */
    fun canRequestAds() = true

    /** The consent information is always up to date: success at once. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        onSuccess()
    }
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    /** No form is required: the listener is called at once with no error. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) {
        onDismissed(null)
    }
}
