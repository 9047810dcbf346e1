package com.torbera.commons

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.torbera.commons.billing.IAP
import com.torbera.filesystems.isofilereader.ImageReport
import com.torbera.filesystems.pt.FsPartitionTable
import com.torbera.filesystems.pt.GuidPartitionTable
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.filesystems.pt.PartitionTable

/**
 * The application named in the manifest: it starts Firebase (Crashlytics records the app's
 * exceptions), registers the partition tables, loads what the image analysis reads from the
 * assets, listens for the USB drive and is reachable as MyApplication.instance or
 * MyApplication.getInstance().
 */
open class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so that anything the steps below call can already reach
        // MyApplication.instance.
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
        // Tables are tried in this order: GPT (its protective MBR), MBR, then the whole device
        PartitionTable.register(GuidPartitionTable)
        PartitionTable.register(MbrPartitionTable)
        PartitionTable.register(FsPartitionTable)
        ImageReport.init(this)
        // The coin packs and the pro version on sale; without a Play Store billing is unavailable
        IAP.init(this, "coins_5", "coins_10", "coins_50", "coins_ultimate")
        AppodealHelper.init(getString(R.string.appodeal_app_key), getString(R.string.admob_app_id), null, null, null, null)
        // Comes after the partition tables are registered, because register reads an attached
        // drive straight away and reading it needs those tables.
        Usb.register(this)
    }

    companion object {
        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
            private set

        /**
         * The property's JVM getter is already getInstance, so Java callers get application()
         * instead.
         */
        @JvmName("application")
        fun getInstance(): MyApplication = instance
    }
}
