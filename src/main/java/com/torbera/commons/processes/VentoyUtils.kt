/*
 * Runs a long Ventoy operation on the IO dispatcher at raised thread priority, reading its inputs
 * from ProcessManager.ventoyArgs; when that job throws, it restores the saved priority and hands a
 * FAILED result to FinishProcessJob on the main scope.
 */
package com.torbera.commons.processes

import android.annotation.SuppressLint
import android.app.Application
import android.os.Process
import androidx.fragment.app.Fragment
import com.torbera.commons.MyActivity
import com.torbera.commons.ProgressDialog
import com.torbera.commons.R
import com.torbera.commons.Usb
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

object VentoyUtils {

    internal fun startLongProcessOnFinish(
        priority: Int, fragment: Fragment, application: Application,
        title: String,
        callback: OpCallback<Unit>
    ) {
        // Priority changes are best effort, and any exception is swallowed.
        try {
            Process.setThreadPriority(priority)
        } catch (_: Exception) {
        }
        // MainScope dispatches on the main thread, so FinishProcessJob runs there.
        MainScope().launch(block = FinishProcessJob(fragment, title, application, callback))
    }

    @SuppressLint("MissingPermission")
    suspend fun startLongProcess(application: Application, title: String): OpCallback<Unit> {
        // Without a live activity it returns FAILED before any priority is changed.
        val activity = MyActivity.instance ?: return OpCallback(OpResult.FAILED)
        val args = ProcessManager.ventoyArgs
        // Falls back to a new ProgressDialog when no fragment was staged or ventoyArgs is null.
        val fragment: Fragment = args?.progressFragment ?: ProgressDialog.newInstance()
        var originalThreadPriority: Int = Process.THREAD_PRIORITY_DEFAULT
        try {
            originalThreadPriority = Process.getThreadPriority(0)
        } catch (_: Exception) {
        }
        // Boost the thread priority for the long process; restored in startLongProcessOnFinish
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
        } catch (_: Exception) {
        }
        // Holder shared with LongProcessJob; it starts as FAILED, so if nothing else is written
        // the result still reports failure.
        val ref = Ref.ObjectRef<OpCallback<Unit>>()
        ref.element = OpCallback(OpResult.FAILED)
        try {
            // A normal return leaves the method here, so the code below runs only after an
            // exception.
            return withContext(
                Dispatchers.IO,
                LongProcessJob(title, application, ref, args, fragment, activity, originalThreadPriority)
            )
        } catch (e: Exception) {
            ref.element = OpCallback(OpResult.FAILED, message = e.message)
        }
        // Null or false both count as removed; for example, an exception with message "x" on a
        // detached device yields FAILED with message "x" and error set to the device_removed
        // string.
        if (Usb.usbAvailable.value != true) {
            ref.element.error = application.getString(R.string.device_removed)
        }
        startLongProcessOnFinish(
            originalThreadPriority, fragment, application, title,
            ref.element
        )
        return ref.element
    }

}
