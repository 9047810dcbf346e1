package com.torbera.ventoy_app

import android.os.Bundle
import androidx.lifecycle.Observer
import com.torbera.commons.CoinsDialog
import com.torbera.commons.Connection
import com.torbera.commons.MyActivity
import com.torbera.commons.Usb
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The launcher activity: hosts VentoyFragment and fills the views of it that tell the boot
 * loader's versions (the package the app carries, the drive's) and the drive's secure boot; back is
 * left to the fragment, which refuses it while a job runs.
 */
class MainActivity : MyActivity() {
    private lateinit var ventoyFragment: VentoyFragment

    /** The version of the boot-loader package in the assets. */
    private val packageVersion by lazy { assets.open("ventoy/version").use { it.readBytes().toString(Charsets.UTF_8).trim() } }

    /**
     * Observed with this activity, so it first runs once started, when the fragment's views exist;
     * then on every reading of the drive.
     */
    private val usbAvailableObserver = Observer<Boolean> {
        ventoyFragment.tvVentoyInPackage.text = packageVersion
        ventoyFragment.tvVentoyInDevice.text = Usb.ventoyVersion ?: ""
        ventoyFragment.chkSecure.isChecked = Usb.isSecureBoot
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the restored fragment is found by its tag; adding a new one would put a
        // second over it.
        ventoyFragment = supportFragmentManager.findFragmentByTag(VentoyFragment::class.java.name) as VentoyFragment?
            ?: VentoyFragment().also {
                // commitNow adds the fragment at once, before the observer is registered.
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, it, VentoyFragment::class.java.name)
                    .commitNow()
            }
        // Bound to this activity's lifecycle, so the observer is removed on destroy.
        Usb.usbAvailable.observe(this, usbAvailableObserver)
        Connection.startConnectionListener()
    }

    fun openCoinsDialog() {
        CoinsDialog().show(supportFragmentManager, CoinsDialog::class.java.name)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The fragment's check runs in a coroutine on the main thread; the default back action
        // follows only when it returns true.
        MainScope().launch {
            if (ventoyFragment.onBackPressed()) super.onBackPressed()
        }
    }
}
