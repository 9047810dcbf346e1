package com.torbera.commons.processes

import android.app.Application
import com.torbera.commons.ProgressFragment
import com.torbera.commons.QueuesManager
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import kotlinx.coroutines.CoroutineScope

/**
 * The copy of ProcessManager.fsOpArgs: the picked document into a new file at dstPath, its
 * progress under title on the progress fragment, whose cancel asks the file system to stop. The
 * result is copyDocumentFileToFile's (ERROR_EXIST, CANCELED, FAILED or SUCCESS).
 */
class FsOpTask(
    private val application: Application,
    private val title: String
) : suspend (CoroutineScope) -> OpCallback<Unit> {

    override suspend fun invoke(scope: CoroutineScope): OpCallback<Unit> {
        // Each missing argument gives FAILED before any progress fragment is touched.
        val args = ProcessManager.fsOpArgs ?: return OpCallback(OpResult.FAILED, message = "no copy")
        val fsOps = args.fsOps ?: return OpCallback(OpResult.FAILED, message = "no file system")
        val documentFile = args.documentFile ?: return OpCallback(OpResult.FAILED, message = "no file")
        val dstPath = args.dstPath ?: return OpCallback(OpResult.FAILED, message = "no file")
        // Without a progress fragment the progress goes to one that isn't shown
        val fragment = args.progressFragment ?: ProgressFragment.newInstance()
        // Set before the copy starts, so that cancel works from its first byte.
        fragment.update(mOnCancel = { fsOps.cancel() })
        // Returns only once the copy has ended, whatever its result.
        val callback = fsOps.copyDocumentFileToFile(documentFile, CopyCallback(fragment, title, args), application, dstPath)
        // After the copy's own updates, so the next job's screen has no cancel
        QueuesManager.jobDialogsQueue.submit { fragment.onCancel = null }
        return callback
    }
}
