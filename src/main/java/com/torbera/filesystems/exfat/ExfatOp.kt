/*
 * Maps FsOps calls onto Manager's exFAT calls and passes the Transactor on each one. openFs opens
 * the transactor, then mounts; inited and mounted record those two steps. Each list, create, open,
 * close and delete returns FAILED "not mounted" until openFs has mounted the volume. Paths are
 * normalised by clean before they reach the library. A single entry is found by listing its parent
 * and matching the name without regard to case. A successful open adds this instance to
 * openedFsOps and closeFs removes it.
 */
package com.torbera.filesystems.exfat

import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.Manager
import com.torbera.filesystems.Transactor
import com.torbera.filesystems.fs.FsFile
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult

/**
 * exFAT through the native FileSystem library (Manager): the volume on partition `partition` (1 for
 * the first entry of the table) of the drive that the Transactor reads and writes. The library
 * lists, creates, writes and deletes; it neither reads files nor renames or moves them.
 */
class ExfatOp(
    val transactor: Transactor,
    private val partition: Int = 1
) : FsOps() {

    override val fileSystemType: FsOps.FileSystemType = FsOps.FileSystemType.EXFAT

    @Volatile
    override var inited = false
    @Volatile
    override var mounted = false

    override val mainBlockDevice: BlockDevice get() = transactor.blockDevice

    private val manager: Manager get() = Manager.getInstance()

    /**
     * Prefixes a slash, then collapses each run of 2 to 10 slashes into one: "a//b" becomes
     * "/a/b", "" becomes "/", and a trailing slash is kept.
     */
    private fun clean(path: String) = "/$path".replace(Regex("/{1,9}/"), "/")

    /** The entry at path, looked up in its parent's list; the root is no entry. */
    private fun find(path: String): ExfatNode? {
        val cleanPath = clean(path)
        // The parent of "/a/b" is "/a", and of "/b" it is "" and so "/". A result that is not an
        // array gives null.
        val list = manager.exfatListFiles(transactor, cleanPath.substringBeforeLast("/").ifEmpty { "/" }) as? Array<*>
        return list?.filterIsInstance<ExfatNode>()?.firstOrNull { it.name.equals(cleanPath.substringAfterLast("/"), true) }
    }

    /** The library's result code: 0 is success, a negative code an error. */
    private fun callback(result: Int): OpCallback<Unit> =
        if (result == 0) OpCallback(OpResult.SUCCESS) else OpCallback(OpResult.FAILED, message = "SYSTEM ERROR $result")

    override fun close() {
        this.closeFs()
    }

    override suspend fun openFs(): OpCallback<Unit> {
        try {
            // The mount is tried only if the transactor opened with 0.
            inited = transactor.open() == 0
            mounted = inited && manager.exfatMount(transactor, partition) == 0
            // A failed mount is not added to openedFsOps, and inited can stay true.
            if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
            openedFsOps.add(this)
            return OpCallback(OpResult.SUCCESS)
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override fun closeFs(): OpCallback<Unit> {
        // Unmounts only a mounted volume, but always resets the flags, removes the instance and
        // returns SUCCESS, so a second call changes nothing.
        if (mounted) manager.exfatUnmount(transactor)
        inited = false
        mounted = false
        openedFsOps.remove(this)
        return OpCallback(OpResult.SUCCESS)
    }

    override fun getRootDirectory(): FsFile = ExfatFile(this, "/", "/", true, 0)

    // The library gives no volume label
    override fun getVolumeName(): String = ""

    /**
     * These two call the library without checking mounted.
     */
    override fun getVolumeSize(): Long = manager.exfatVolumeSize(transactor)

    override fun getAvailableSpace(): Long = manager.exfatAvailableSpace(transactor)

    override suspend fun listFiles(path: String): OpCallback<ArrayList<FsFile>> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        val cleanPath = clean(path)
        // A null or non-array result is reported as a missing folder.
        val list = manager.exfatListFiles(transactor, cleanPath) as? Array<*>
            ?: return OpCallback(OpResult.FAILED, message = "no folder: $cleanPath")
        return OpCallback(OpResult.SUCCESS, list.filterIsInstance<ExfatNode>().mapTo(ArrayList()) {
            // Child paths go through clean: for the root, "/" plus "/x" is "//x", prefixed to
            // "///x", which collapses to "/x".
            ExfatFile(this, clean("$cleanPath/${it.name}"), it.name, it.isDirectory, it.size)
        })
    }

    override suspend fun createDir(path: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        val result = manager.exfatCreateDir(transactor, clean(path))
        return callback(result)
    }

    /** Missing folders on the way are created; fileSize is not reserved ahead. */
    override suspend fun createFile(path: String, fileSize: Long): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        // Any existing entry, file or folder, gives ERROR_EXIST before the library is called.
        if (find(path) != null) return OpCallback(OpResult.ERROR_EXIST)
        val result = manager.exfatCreateFile(transactor, clean(path))
        return callback(result)
    }

    override suspend fun openFile(path: String): OpCallback<FsFile> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        val node = find(path)
        // A folder is refused here just like a missing path.
        if (node == null || node.isDirectory) return OpCallback(OpResult.FAILED, message = "no file: $path")
        return OpCallback(OpResult.SUCCESS, ExfatFile(this, clean(path), node.name, false, node.size))
    }

    override suspend fun closeFile(file: FsFile): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        // For an ExfatFile this flushes and releases it; the result is SUCCESS either way.
        file.close()
        return OpCallback(OpResult.SUCCESS)
    }

    /** The folder and all it holds. */
    override suspend fun deleteDir(path: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        // A folder that cannot be listed fails before anything is deleted.
        val list = listFiles(path).value ?: return OpCallback(OpResult.FAILED, message = "no folder: $path")
        for (file in list) {
            // Depth-first: the children go before their folder, and the first failure is returned,
            // leaving the remaining entries in place.
            val deleted = if (file.isDir) deleteDir(file.path) else deleteFile(file.path)
            if (deleted.result != OpResult.SUCCESS) return deleted
        }
        // The folder itself is deleted last, once it is empty.
        val result = manager.exfatDelete(transactor, clean(path))
        return callback(result)
    }

    override suspend fun deleteFile(path: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        val node = find(path)
        if (node == null || node.isDirectory) return OpCallback(OpResult.FAILED, message = "no file: $path")
        val result = manager.exfatDelete(transactor, clean(path))
        return callback(result)
    }

    /**
     * These three fail without touching the volume, even when it is mounted.
     */
    override suspend fun rename(oldPath: String, newPath: String): OpCallback<Unit> =
        OpCallback(OpResult.FAILED, message = "exFAT rename is not supported")

    override suspend fun moveFile(srcPath: String, dstPath: String): OpCallback<Unit> =
        OpCallback(OpResult.FAILED, message = "exFAT move is not supported")

    override suspend fun moveDirectory(srcPath: String, dstPath: String): OpCallback<Unit> =
        OpCallback(OpResult.FAILED, message = "exFAT move is not supported")
}
