package com.torbera.commons

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The application named in the manifest: it starts Firebase (Crashlytics records the app's
 * exceptions) and is reachable as MyApplication.instance or MyApplication.getInstance().
 */
open class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // One FirebaseApp a process: a host that creates the application again keeps the first
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(
            this,
            FirebaseOptions.Builder()
                .setApiKey(getString(R.string.firebase_api_key))
                .setApplicationId(getString(R.string.firebase_application_id))
                .setProjectId(getString(R.string.firebase_project_id))
                .build()
        )
    }

    companion object {
        lateinit var instance: MyApplication
            private set

        @JvmName("application")
        fun getInstance(): MyApplication = instance
    }
}
