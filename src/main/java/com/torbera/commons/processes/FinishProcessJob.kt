package com.torbera.commons.processes

import android.app.Application
import androidx.fragment.app.Fragment
import com.torbera.commons.ProgressDialog
import com.torbera.commons.R
import com.torbera.commons.Usb
import com.torbera.commons.Utils
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import kotlinx.coroutines.CoroutineScope

/**
 * The finish step of a boot-loader job, on the main thread: closes the progress dialog (a progress
 * fragment is taken away by its screen), shows the result and reads the drive again, so its new
 * table, file system and boot loader are seen.
 */
class FinishProcessJob(
    private val fragment: Fragment,
    private val title: String,
    private val application: Application,
    private val callback: OpCallback<Unit>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (fragment is ProgressDialog) fragment.dismiss()
        val message = if (callback.result == OpResult.SUCCESS) {
            application.getString(
                when (title) {
                    "install" -> R.string.installed
                    "update" -> R.string.updated
                    else -> R.string.cleaned
                }
            )
        } else {
            // callback.error is appended unchanged, on the line below the failure message.
            application.getString(R.string.operation_failed) + "\n" + callback.error
        }
        // Utils.showAlertDialog queues the dialog, so it appears after any dialog that is already
        // open.
        Utils.showAlertDialog(application.getString(R.string.app_name), message, application.getString(R.string.str_ok))
        // Suspends until the drive has been read again on the Usb thread; the alert is not waited
        // for.
        Usb.readDrive(application)
    }
}
