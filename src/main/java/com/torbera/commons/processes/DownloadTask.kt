/*
 * Checks the download arguments in order and returns FAILED naming the first one that is missing.
 * It then streams the HTTP response body into filePath through copyStreamToFile, reporting
 * progress to the fragment. The connection is opened only when the copy asks for its stream, and
 * it is closed in finally.
 */
package com.torbera.commons.processes

import android.app.Application
import com.torbera.commons.ProgressFragment
import com.torbera.commons.QueuesManager
import com.torbera.commons.R
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * The download of ProcessManager.downloadArgs: an HTTP GET of url into a new file at filePath on
 * the file system through FsOps.copyStreamToFile, with the copy's progress, cancel and results.
 */
class DownloadTask(
    private val application: Application
) : suspend (CoroutineScope) -> OpCallback<Unit> {

    override suspend fun invoke(scope: CoroutineScope): OpCallback<Unit> {
        // Each check returns before any stream or file is touched.
        val args = ProcessManager.downloadArgs ?: return OpCallback(OpResult.FAILED, message = "no download")
        val fsOps = args.fsOp ?: return OpCallback(OpResult.FAILED, message = "no file system")
        val url = args.url ?: return OpCallback(OpResult.FAILED, message = "no link")
        val filePath = args.filePath ?: return OpCallback(OpResult.FAILED, message = "no file")
        // With no progress fragment, progress goes to a new one that is never shown.
        val fragment = args.progressFragment ?: ProgressFragment.newInstance()
        fragment.update(mOnCancel = { fsOps.cancel() })
        val progressCallback = CopyCallback(
            fragment, application.getString(R.string.downloading), ProcessManager.FsOpArgs().also { it.dstPath = filePath }
        )
        // Set inside the stream supplier so finally can disconnect it; it stays null if the copy
        // never asked for the stream.
        var connection: HttpURLConnection? = null
        return try {
            // An unknown length is passed as 0.
            fsOps.copyStreamToFile(filePath, args.fileLength ?: 0L, progressCallback) {
                (URL(url).openConnection() as HttpURLConnection).also { connection = it }.inputStream
            }
        } finally {
            connection?.disconnect()
            // Queued behind the fragment's pending updates, so the cancel is cleared only after
            // the copy's last update.
            QueuesManager.jobDialogsQueue.submit { fragment.onCancel = null }
        }
    }
}
