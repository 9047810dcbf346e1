package com.torbera.filesystems.fs

import com.torbera.blockdevice.BlockDevice
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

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

    companion object {
        /** The file systems that are open now. */
        val openedFsOps: MutableList<FsOps> = CopyOnWriteArrayList()
    }
}
