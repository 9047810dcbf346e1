package com.torbera.commons.processes

import android.app.Application
import com.torbera.commons.ProgressFragment
import com.torbera.commons.QueuesManager
import com.torbera.commons.R
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import com.torbera.filesystems.fs.fat.UsbFileStreamFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * The download of ProcessManager.downloadArgs: an HTTP GET of url into a new file at filePath on
 * the file system, with the copy's progress and cancel. ERROR_EXIST when the file is there
 * already, CANCELED on cancel (the partial file stays for the caller to delete), FAILED with the
 * error otherwise.
 */
class DownloadTask(
    private val application: Application
) : suspend (CoroutineScope) -> OpCallback<Unit> {

    override suspend fun invoke(scope: CoroutineScope): OpCallback<Unit> {
        val args = ProcessManager.downloadArgs ?: return OpCallback(OpResult.FAILED, message = "no download")
        val fsOps = args.fsOp ?: return OpCallback(OpResult.FAILED, message = "no file system")
        val url = args.url ?: return OpCallback(OpResult.FAILED, message = "no link")
        val filePath = args.filePath ?: return OpCallback(OpResult.FAILED, message = "no file")
        val fragment = args.progressFragment ?: ProgressFragment.newInstance()
        val created = fsOps.createFile(filePath, args.fileLength ?: 0L)
        if (created.result != OpResult.SUCCESS) return created
        val opened = fsOps.openFile(filePath)
        val file = opened.value ?: return OpCallback(OpResult.FAILED, message = opened.error)
        fsOps.stopRequested = false
        fragment.update(mOnCancel = { fsOps.cancel() })
        val progressCallback = CopyCallback(
            fragment, application.getString(R.string.downloading), ProcessManager.FsOpArgs().also { it.dstPath = filePath }
        )
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.inputStream.use { input ->
                    UsbFileStreamFactory.createBufferedOutputStream(file).use { output ->
                        progressCallback.start(connection.contentLengthLong.takeIf { it > 0 } ?: args.fileLength ?: 0L)
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (fsOps.stopRequested) return OpCallback(OpResult.CANCELED)
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            progressCallback.add(read.toLong())
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            progressCallback.complete()
            OpCallback(OpResult.SUCCESS)
        } catch (e: Exception) {
            OpCallback(OpResult.FAILED, message = e.message ?: e.toString())
        } finally {
            fsOps.closeFile(file)
            QueuesManager.jobDialogsQueue.submit { fragment.onCancel = null }
        }
    }
}
