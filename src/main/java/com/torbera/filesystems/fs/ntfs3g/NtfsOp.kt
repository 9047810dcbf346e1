/*
 * Adapts the FsOps contract to an NTFS volume by sending each operation through Ntfs calls and
 * wrapping the outcome in an OpCallback, turning any thrown exception into FAILED with the
 * exception message. openFs must attach the block device and then mount before use. Every method
 * that takes a path or file checks the mounted flag first and returns FAILED when it is false, and
 * closeFs unmounts and clears both flags. Most paths get a leading slash and collapsed slash runs
 * before the native call, and missing parents are created through createDir, which shares a
 * one-entry directory cache with the delete, move and rename methods. The companion format
 * optionally writes an MBR or GPT table, optionally with a UEFI image partition after the main
 * one, then formats the main area.
 */
package com.torbera.filesystems.fs.ntfs3g

import android.app.Application
import com.torbera.blockdevice.BlockDevice
import com.torbera.blockdevice.ChildBlockDevice
import com.torbera.filesystems.fs.FsFile
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import com.torbera.filesystems.isofilereader.ImageReport
import com.torbera.filesystems.pt.Chs
import com.torbera.filesystems.pt.GuidPartitionTable
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.filesystems.pt.PartitionStyle
import com.torbera.filesystems.pt.PartitionTable
import java.util.UUID

/**
 * blockDevice is a var, and openFs attaches whatever it holds at that moment; mainBlockDevice
 * reads it live rather than keeping a copy.
 */
class NtfsOp(
    var blockDevice: BlockDevice,
    override val fileSystemType: FsOps.FileSystemType
) : FsOps() {

    /**
     * Holds the path of the last directory confirmed to exist, and checkDir reads it. It is set by
     * checkDir and createDir, and reset to empty by deleteDir, moveDirectory and rename.
     */
    @Volatile
    private var lastCheckDir = ""
    /**
     * Both flags are volatile, so a change made by openFs or closeFs on one thread is seen by
     * operations on another. inited follows the result of attachDevice and mounted follows the
     * result of mountIfNeeded.
     */
    @Volatile
    override var inited = false
    @Volatile
    override var mounted = false

    override val mainBlockDevice: BlockDevice get() = blockDevice

    /**
     * This caches only the last directory found to exist. A repeated lookup of the same parent
     * then skips the native call, while a negative result is never cached. Deleting, renaming or
     * moving a directory drops it, since the cached one may be that directory or lie below it.
     */
    private fun checkDir(path: String): Boolean {
        if (path == lastCheckDir) return true
        val result = Ntfs.dirExists(path)
        if (result) lastCheckDir = path
        return result
    }

    /**
     * Discards the OpCallback, so a failed unmount is not reported to the caller of close.
     */
    override fun close() {
        this.closeFs()
    }

    override suspend fun closeFile(file: FsFile): OpCallback<Unit> {
        // No native handle is released here; the call only reports whether the volume is mounted.
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        return OpCallback(OpResult.SUCCESS)
    }

    override fun closeFs(): OpCallback<Unit> {
        try {
            // If unmount throws, the catch returns FAILED before the flags are cleared or the
            // instance is removed from openedFsOps, so the instance still counts as mounted.
            Ntfs.unmount()
            inited = false
            mounted = false
            openedFsOps.remove(this)
            return OpCallback(OpResult.SUCCESS)
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun createDir(path: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            // Prepending a slash and collapsing runs of up to ten slashes turns both "a//b" and
            // "/a/b" into "/a/b".
            val cleanPath = "/$path".replace(Regex("/{1,9}/"), "/")
            // An empty path becomes "/" and is refused as the root.
            if (cleanPath == "/") return OpCallback(OpResult.FAILED, message = "root path")
            val parent = cleanPath.substringBeforeLast("/")
            // Parents are created first, recursively. For "a/b/c" with nothing present, this calls
            // createDir("/a/b"), which calls createDir("/a"), whose parent is empty, so the
            // recursion stops there. The nested results are not checked; only the result of
            // Ntfs.createDir below decides the outcome.
            if (parent.isNotEmpty() && parent != "/" && !checkDir(parent)) {
                this.createDir(parent)
            }
            val result = Ntfs.createDir(cleanPath)
            // Caching the new directory lets a following createFile or createDir inside it skip
            // the existence query.
            if (result) lastCheckDir = cleanPath
            if (result) return OpCallback(OpResult.SUCCESS)
            else {
                return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
            }
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun createFile(path: String, fileSize: Long): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            val cleanPath = "/$path".replace(Regex("/{1,9}/"), "/")
            val parent = cleanPath.substringBeforeLast("/")
            if (parent.isNotEmpty() && parent != "/" && !checkDir(parent)) {
                this.createDir(parent)
            }
            try {
                // An existing file yields ERROR_EXIST without being changed. An exception from the
                // probe is swallowed, so a lookup that throws is treated as the file being absent.
                Ntfs.openFile(cleanPath)?.let { return OpCallback(OpResult.ERROR_EXIST) }
            } catch (_: Exception) {
            }
            val result = Ntfs.createFile(cleanPath, fileSize)
            if (result) return OpCallback(OpResult.SUCCESS)
            else return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun deleteDir(path: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            val result = Ntfs.deletePath(path, true)
            // Cleared before the result is checked, so a failed delete also drops the cache.
            lastCheckDir = ""
            if (result) return OpCallback(OpResult.SUCCESS)
            else return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun deleteFile(path: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            // The path goes to Ntfs as given, without the slash normalization that the create and
            // move methods apply. The directory cache is left unchanged.
            val result = Ntfs.deletePath(path, false)
            if (result) return OpCallback(OpResult.SUCCESS)
            else return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    /**
     * Unlike the path operations, the space, size and name queries do not check mounted and call
     * Ntfs directly.
     */
    override fun getAvailableSpace(): Long {
       return Ntfs.getAvailableSpace()
    }

    override fun getRootDirectory(): FsFile {
        // A new object is built from fixed values on each call rather than read from the volume.
        return NtfsFile("/", true, "/", 0, 0, 0)
    }

    override fun getVolumeName(): String {
        return Ntfs.getVolumeName()
    }

    override fun getVolumeSize(): Long {
         return Ntfs.getVolumeSize()
    }

    override suspend fun listFiles(path: String): OpCallback<ArrayList<FsFile>>{
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            // The Ntfs.listDir result is copied into a new ArrayList to match the declared result
            // type; the path is not normalized.
            val list = Ntfs.listDir(path)
            val tempList = ArrayList<FsFile>()
            tempList.addAll(list)
            return OpCallback(OpResult.SUCCESS, tempList)
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun moveDirectory(srcPath: String, dstPath: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            val cleanSrc = "/$srcPath".replace(Regex("/{1,9}/"), "/")
            val cleanDst = "/$dstPath".replace(Regex("/{1,9}/"), "/")
            // The destination's parent is made first through createDir, and its result is ignored.
            // For "/x" the parent is empty and nothing is created; for "/a/x", createDir("/a")
            // runs before the rename.
            if (cleanDst.substringBeforeLast("/").isNotEmpty()) {
                createDir(cleanDst.substringBeforeLast("/"))
            }
            val result = Ntfs.rename(cleanSrc, cleanDst)
            // The moved directory may be the cached one or contain it, so the cache is dropped
            // whatever the outcome.
            lastCheckDir = ""
            if (result) return OpCallback(OpResult.SUCCESS)
            else return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun moveFile(srcPath: String, dstPath: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            val cleanSrc = "/$srcPath".replace(Regex("/{1,9}/"), "/")
            val cleanDst = "/$dstPath".replace(Regex("/{1,9}/"), "/")
            if (cleanDst.substringBeforeLast("/").isNotEmpty()) {
                createDir(cleanDst.substringBeforeLast("/"))
            }
            // Takes the same steps as moveDirectory, except that the directory cache is kept.
            val result = Ntfs.rename(cleanSrc, cleanDst)
            if (result) return OpCallback(OpResult.SUCCESS)
            else return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun openFile(path: String): OpCallback<FsFile> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            // A null from Ntfs.openFile becomes a FAILED result rather than an exception.
            Ntfs.openFile("/$path".replace(Regex("/{1,9}/"), "/"))?.let {
                return OpCallback(OpResult.SUCCESS, it)
            }
            return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun openFs(): OpCallback<Unit> {
        try {
            // Attach must come before mount, and each flag is set from its own step. A failed
            // mount therefore leaves inited true and mounted false, and the instance joins
            // openedFsOps only when both steps succeed.
            inited = Ntfs.attachDevice(blockDevice)
            if (!inited) {
                return OpCallback(OpResult.FAILED, message = "init failed")
            }
            mounted = Ntfs.mountIfNeeded()
            if (!mounted) {
                return OpCallback(OpResult.FAILED, message = "not mounted")
            }
            openedFsOps.add(this)
            return OpCallback(OpResult.SUCCESS)
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    override suspend fun rename(oldPath: String, newPath: String): OpCallback<Unit> {
        if (!mounted) return OpCallback(OpResult.FAILED, message = "not mounted")
        try {
            val realOldPath = "/$oldPath".replace(Regex("/{1,9}/"), "/")
            val realNewPath = "/$newPath".replace(Regex("/{1,9}/"), "/")
            val result = Ntfs.rename(realOldPath, realNewPath)
            // rename can move or rename a directory, so the cache is dropped as in moveDirectory.
            // Unlike the move methods, no destination parent is created.
            lastCheckDir = ""
            if (result) return OpCallback(OpResult.SUCCESS)
            else return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
        } catch (e: Exception) {
            return OpCallback(OpResult.FAILED, message = e.message)
        }
    }

    companion object {

        /**
         * Sizes are counted in blocks of blockDevice.blockSize. mainPartitionSize is in bytes, and
         * any value not above zero means using all the space left after the reserved regions. With
         * hasPartitionTable false, no table is written and the file system starts at block zero;
         * isGPT and installRufus only change the layout when a table is written.
         */
        internal suspend fun format(
            application: Application,
            blockDevice: BlockDevice,
            label: String,
            mainPartitionSize: Long = -1,
            hasPartitionTable: Boolean,
            isGPT: Boolean? = false,
            imageReport: ImageReport? = null,
            installRufus: Boolean? = false
        ): OpCallback<Unit> {
            try {

                var realSize: Long
                val minusSize: Long

                var uefi: ByteArray? = null
                var uefiSize = 0L

                if (installRufus == true) {
                    // The UEFI image is read from the app assets, and its size is counted in whole
                    // blocks, rounded down by integer division.
                    application.assets.open("uefi/uefi-ntfs.img").use {
                        uefi = it.readBytes()
                        uefiSize =
                            (uefi!!.size / blockDevice.blockSize).toLong()
                    }
                }
                // With a table, the first partition starts at block 2048; without one, the file
                // system starts at block 0.
                val offset = if (hasPartitionTable) 2048L else 0L
                val minus = if (hasPartitionTable && isGPT == true)
                    // For GPT, the entry-array block count plus 8 is held back. minusSize also
                    // adds the device's block count modulo 8, so with 1,000,003 blocks under MBR,
                    // minusSize is 3.
                    GuidPartitionTable.getEntryBlockCount(blockDevice) + 8L else 0L
                realSize = mainPartitionSize
                minusSize = if (hasPartitionTable)
                    minus + (if (blockDevice.blocks % 8 != 0L) (blockDevice.blocks % 8) else 0L)
                else
                    minus

                // For example, 1,000,003 blocks under MBR without UEFI gives realSize = 1,000,003
                // - (2048 + 3) = 997,952, which the loop below keeps because the total does not
                // exceed the device. A byte size is converted to blocks: 1,073,741,824 bytes at
                // 512 bytes per block is 2,097,152 blocks.
                if (realSize > 0) {
                    realSize = (mainPartitionSize / blockDevice.blockSize.toDouble()).toLong()
                } else
                    realSize = if (hasPartitionTable) {
                        if (installRufus == true)
                            blockDevice.blocks - (offset + minusSize + uefiSize)
                        else
                            blockDevice.blocks - (offset + minusSize)
                    } else {
                        blockDevice.blocks
                    }
                // A size too large for the device is trimmed in steps of 128 blocks until offset,
                // partition and reserved blocks fit. uefiSize is not counted in this loop, so the
                // UEFI branch checks the space again.
                while (offset + realSize + minusSize > blockDevice.blocks) {
                    realSize -= 128
                }
                // A device too small for the offset and reserved blocks ends here with a count of
                // zero or less.
                if (realSize <= 0) return OpCallback(OpResult.FAILED, message = "partition sectors = $realSize")
                val device: ChildBlockDevice = if (!hasPartitionTable) {
                    ChildBlockDevice(blockDevice, offset, realSize)
                } else {
                    if (installRufus == true) {
                        if (uefi == null) return OpCallback(
                            OpResult.FAILED,
                            message = "Can Not Read UEFI File"
                        )
                        // This check includes the UEFI blocks. When the size was computed rather
                        // than given, it always passes, because uefiSize was already subtracted.
                        if (offset + realSize + uefiSize + minusSize > blockDevice.blocks)
                            return OpCallback(OpResult.FAILED, message = "NO Enough Space")
                        val mainEntry: PartitionTable.Entry
                        val uefiEntry: PartitionTable.Entry
                        if (isGPT == true) {
                            // The main partition spans offset through offset + realSize - 1
                            // inclusive. The UEFI partition follows directly after it and ends at
                            // offset + realSize + uefiSize - 1. Both use the same type and label.
                            val entry = GuidPartitionTable.Entry(
                                GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION,
                                UUID.randomUUID(),
                                offset,
                                offset + realSize - 1,
                                0,
                                label
                            )
                            val entry1 = GuidPartitionTable.Entry(
                                GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION,
                                UUID.randomUUID(),
                                offset + realSize,
                                offset + realSize + uefiSize - 1,
                                // attributes: required, read-only, hidden, no drive letter
                                -3458764513820540927L,
                                label
                            )
                            val table =
                                GuidPartitionTable(partitionEntries = mutableListOf(entry, entry1))
                            table.writeTo(blockDevice, true, imageReport)
                            mainEntry = entry
                            uefiEntry = entry1
                        } else {
                            // MBR entries take a start LBA and a block count rather than an end,
                            // plus CHS forms of the first and last block derived from the same
                            // LBAs. The UEFI entry has type EFI_FAT and 0 as its first field,
                            // where the main entry has 0x80.
                            val entry = MbrPartitionTable.Entry(
                                0x80.toByte(),
                                Chs.fromLba(offset),
                                MbrPartitionTable.Entry.Type.NTFS,
                                Chs.fromLba(offset + realSize - 1),
                                offset,
                                realSize
                            )
                            val entry1 = MbrPartitionTable.Entry(
                                0,
                                Chs.fromLba(offset + realSize),
                                MbrPartitionTable.Entry.Type.EFI_FAT,
                                Chs.fromLba(offset + realSize + uefiSize - 1),
                                offset + realSize,
                                uefiSize
                            )
                            val table =
                                MbrPartitionTable(partitionEntries = mutableListOf(entry, entry1))
                            table.writeTo(
                                blockDevice,
                                PartitionStyle.PARTITION_STYLE_MBR,
                                true,
                                imageReport
                            )
                            mainEntry = entry
                            uefiEntry = entry1
                        }
                        // The raw image is written at the UEFI partition's byte position. A write
                        // count that differs from the image size fails the format after the table
                        // has already been written.
                        val result =
                            blockDevice.writeData(uefiEntry.lba * blockDevice.blockSize, uefi!!)
                        if (result != uefi?.size) return OpCallback(
                            OpResult.FAILED,
                            message = "Failed To Install UEFI Part"
                        )
                        // The child device covers only the main partition, starting at its LBA and
                        // spanning its block count.
                        ChildBlockDevice(blockDevice, mainEntry.lba, mainEntry.blocks)
                    } else {
                        if (isGPT == true) {
                            val entry = GuidPartitionTable.Entry(
                                GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION,
                                UUID.randomUUID(),
                                offset,
                                offset + realSize - 1,
                                0,
                                label
                            )
                            // Without the UEFI partition, the GPT table is written with default
                            // options and the MBR table with false as its third argument, where
                            // the UEFI branch passed true.
                            val table = GuidPartitionTable(
                                partitionEntries = mutableListOf(entry)
                            )
                            table.writeTo(blockDevice, imageReport = imageReport)
                            ChildBlockDevice(blockDevice, entry.lba, entry.blocks)
                        } else {
                            val entry = MbrPartitionTable.Entry(
                                0x80.toByte(),
                                Chs.fromLba(offset),
                                MbrPartitionTable.Entry.Type.NTFS,
                                Chs.fromLba(offset + realSize - 1),
                                offset,
                                realSize
                            )
                            val table = MbrPartitionTable(
                                partitionEntries = mutableListOf(entry)
                            )
                            table.writeTo(
                                blockDevice,
                                PartitionStyle.PARTITION_STYLE_MBR,
                                false,
                                imageReport
                            )
                            ChildBlockDevice(blockDevice, entry.lba, entry.blocks)
                        }
                    }
                }
                // This is the same Ntfs.attachDevice call that openFs makes, here pointed at the
                // child device. The format runs without mounting, and an empty label is replaced
                // by a fixed default.
                if (!Ntfs.attachDevice(device)) return OpCallback(OpResult.FAILED, message = "init failed")
                val result = Ntfs.format(if (label.isEmpty()) "Volume Label" else label)
                if (result) return OpCallback(OpResult.SUCCESS)
                return OpCallback(OpResult.FAILED, message = "SYSTEM ERROR")
            } catch (e: Exception) {
                return OpCallback(OpResult.FAILED, message = e.message)
            }
        }
    }
}
