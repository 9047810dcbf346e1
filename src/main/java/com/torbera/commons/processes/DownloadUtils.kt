/*
 * Runs a DownloadTask built from the application on the IO dispatcher, suspending the caller until
 * the task yields its OpCallback result.
 */
package com.torbera.commons.processes

import android.annotation.SuppressLint
import android.app.Application
import com.torbera.filesystems.fs.OpCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DownloadUtils {
    @SuppressLint("MissingPermission")
    suspend fun startLongProcess(application: Application): OpCallback<Unit> {
        return withContext(Dispatchers.IO, DownloadTask(application))
    }
}
