package com.torbera.filesystems.fs

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.fs.fat.UsbFileStreamFactory
import com.torbera.filesystems.utils.ProgressCallback
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A file system opened on a block device (NTFS through NtfsOp, exFAT through the native
 * FileSystem library): mounting, the file and folder calls, free space, and the copies that the
 * app's jobs run onto it.
 */
abstract class FsOps : Closeable {

    /** The file systems that can be opened. */
    enum class FileSystemType {
        EXFAT,
        NTFS
    }

    /** The file systems that a new volume or image can be formatted with. */
    enum class FormatFileSystemType {
        EXFAT,
        NTFS
    }

    abstract val fileSystemType: FileSystemType

    abstract var inited: Boolean

    abstract var mounted: Boolean

    /** The device the file system lies on (a partition of it, or the whole device). */
    open val mainBlockDevice: BlockDevice? get() = null

    /** Set by cancel(); a running copy stops at its next chunk. */
    @Volatile
    var stopRequested = false

    fun cancel() {
        stopRequested = true
    }

    abstract suspend fun openFs(): OpCallback<Unit>

    abstract fun closeFs(): OpCallback<Unit>

    abstract fun getRootDirectory(): FsFile

    abstract fun getVolumeName(): String

    abstract fun getVolumeSize(): Long

    abstract fun getAvailableSpace(): Long

    abstract suspend fun listFiles(path: String): OpCallback<ArrayList<FsFile>>

    abstract suspend fun createDir(path: String): OpCallback<Unit>

    abstract suspend fun createFile(path: String, fileSize: Long): OpCallback<Unit>

    abstract suspend fun openFile(path: String): OpCallback<FsFile>

    abstract suspend fun closeFile(file: FsFile): OpCallback<Unit>

    abstract suspend fun deleteDir(path: String): OpCallback<Unit>

    abstract suspend fun deleteFile(path: String): OpCallback<Unit>

    abstract suspend fun rename(oldPath: String, newPath: String): OpCallback<Unit>

    abstract suspend fun moveFile(srcPath: String, dstPath: String): OpCallback<Unit>

    abstract suspend fun moveDirectory(srcPath: String, dstPath: String): OpCallback<Unit>

    /** Deletes the file, or the folder with all it holds, at path. */
    suspend fun delete(path: String): OpCallback<Unit> {
        // Any result but SUCCESS from deleteFile falls through to deleteDir, so a failure reports
        // deleteDir's error, not deleteFile's.
        val callback = deleteFile(path)
        return if (callback.result == OpResult.SUCCESS) callback else deleteDir(path)
    }

    /**
     * Copies a picked document into a new file at dstPath, as copyStreamToFile does.
     */
    suspend fun copyDocumentFileToFile(
        documentFile: DocumentFile,
        progressCallback: ProgressCallback?,
        context: Context,
        dstPath: String
    ): OpCallback<Unit> = copyStreamToFile(dstPath, documentFile.length(), progressCallback) {
        // A null stream from the resolver becomes an IOException, which copyStreamToFile returns
        // as FAILED after the file was already created.
        context.contentResolver.openInputStream(documentFile.uri)
            ?: throw IOException("can not open ${documentFile.uri}")
    }

    /**
     * Copies what openInput gives (length bytes are expected) into a new file at dstPath.
     * ERROR_EXIST when dstPath is there already; CANCELED when cancel() comes during the copy (the
     * partial file stays for the caller to delete); FAILED with the error otherwise. The callback
     * gets the total, the bytes as they are written, and the end.
     */
    suspend fun copyStreamToFile(
        dstPath: String,
        length: Long,
        progressCallback: ProgressCallback?,
        openInput: () -> InputStream
    ): OpCallback<Unit> {
        // Cleared here so a cancel() left over from an earlier copy does not stop this one; a
        // cancel() that comes before this line is lost.
        stopRequested = false
        val created = createFile(dstPath, length)
        // ERROR_EXIST and any other createFile failure are returned as they are.
        if (created.result != OpResult.SUCCESS) return created
        val opened = openFile(dstPath)
        // The file created above stays when it can not be opened.
        val file = opened.value ?: return OpCallback(OpResult.FAILED, message = opened.error)
        return try {
            // Reads and writes block, so they run on the IO dispatcher rather than the caller's
            // thread.
            withContext(Dispatchers.IO) {
                openInput().use { input ->
                    UsbFileStreamFactory.createBufferedOutputStream(file).use { output ->
                        progressCallback?.start(length)
                        val buffer = ByteArray(COPY_BUFFER_SIZE)
                        while (true) {
                            // Checked before each read, so a cancel takes effect after at most one
                            // more buffer; the early return still closes both streams before
                            // closeFile below.
                            if (stopRequested) return@withContext OpCallback<Unit>(OpResult.CANCELED)
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            progressCallback?.add(read.toLong())
                        }
                    }
                }
                // Reached only when the input ran out, never on cancel or error.
                progressCallback?.complete()
                OpCallback(OpResult.SUCCESS)
            }
        } catch (e: Exception) {
            OpCallback(OpResult.FAILED, message = e.message ?: e.toString())
        } finally {
            // Runs on success, cancel and failure alike, after the output stream is closed.
            closeFile(file)
        }
    }

    companion object {
        /**
         * 1 MiB, 1,048,576 bytes a read; a 10 MiB source needs at least 10 reads.
         */
        private const val COPY_BUFFER_SIZE = 1024 * 1024

        /** The file systems that are open now. */
        val openedFsOps: MutableList<FsOps> = CopyOnWriteArrayList()
    }
}
