package com.torbera.commons.processes

import android.app.Application
import com.torbera.commons.R
import com.torbera.filesystems.fs.OpCallback
import kotlinx.coroutines.CoroutineScope

/**
 * The block that ProcessManager queues for a copy: runs it through FsOpUtils and hands its result
 * to onFinish.
 */
class CopyFileJob(
    private val application: Application,
    private val onFinish: ((OpCallback<Unit>) -> Unit)?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the copy ends; onFinish, when given, then receives its result, a failure
        // included.
        val callback = FsOpUtils.startLongProcess(application, application.getString(R.string.copying))
        onFinish?.invoke(callback)
    }
}
