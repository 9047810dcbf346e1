/*
 * Runs an FsOpTask built from the application and title on the IO dispatcher, suspending the
 * caller until the task yields its OpCallback result.
 */
package com.torbera.commons.processes

import android.annotation.SuppressLint
import android.app.Application
import com.torbera.filesystems.fs.OpCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FsOpUtils {
    @SuppressLint("MissingPermission")
    suspend fun startLongProcess(application: Application, title: String): OpCallback<Unit> {
        return withContext(Dispatchers.IO, FsOpTask(application, title))
    }
}
