package com.torbera.commons.processes

import android.app.Application
import com.torbera.filesystems.fs.OpCallback
import kotlinx.coroutines.CoroutineScope

/**
 * The block that ProcessManager queues for install, update and clean: runs the boot-loader job of
 * title through VentoyUtils and hands its result to onFinish.
 */
class VentoyJob(
    private val application: Application,
    private val title: String,
    private val onFinish: ((OpCallback<Unit>) -> Unit)?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val callback = VentoyUtils.startLongProcess(application, title)
        onFinish?.invoke(callback)
    }
}
