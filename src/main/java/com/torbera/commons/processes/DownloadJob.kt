package com.torbera.commons.processes

import android.app.Application
import com.torbera.filesystems.fs.OpCallback
import kotlinx.coroutines.CoroutineScope

/**
 * The block that ProcessManager queues for a download: runs it through DownloadUtils and hands its
 * result to onFinish.
 */
class DownloadJob(
    private val application: Application,
    private val onFinish: ((OpCallback<Unit>) -> Unit)?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends for the whole download; onFinish is optional and receives the result, a failure
        // included.
        val callback = DownloadUtils.startLongProcess(application)
        onFinish?.invoke(callback)
    }
}
