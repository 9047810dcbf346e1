/*
 * Exercises NtfsOp on file-backed devices under Robolectric. It covers formatting with an MBR
 * table, a GPT table or no table, then file and folder operations, reuse of paths after delete and
 * rename, and copying a DocumentFile with progress and cancellation. mounted() formats a
 * 32768-block device with no table and opens it, so each test starts on an empty volume labelled
 * DATA. openedOn() opens one partition through ChildBlockDevice and checks that the volume size
 * equals the entry's. Results come back as OpResult, with any payload in value.
 */
package com.torbera.filesystems

import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.ChildBlockDevice
import com.torbera.blockdevice.FileBlockDevice
import com.torbera.blockdevice.TestFilesProvider
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpResult
import com.torbera.filesystems.fs.fat.UsbFileStreamFactory
import com.torbera.filesystems.fs.ntfs3g.Ntfs
import com.torbera.filesystems.fs.ntfs3g.NtfsOp
import com.torbera.filesystems.pt.GuidPartitionTable
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.filesystems.pt.PartitionTable
import com.torbera.filesystems.utils.ProgressCallback
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NtfsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()

    /**
     * The image file is named after its block count and holds blocks × 512 bytes.
     */
    private fun device(blocks: Long) = FileBlockDevice.create(File(folder.root, "ntfs$blocks.img"), blocks * 512)

    private suspend fun mounted(): NtfsOp {
        val device = device(32768)
        // With no partition table the volume starts at block 0.
        assertEquals(OpResult.SUCCESS, NtfsOp.format(application, device, "DATA", hasPartitionTable = false).result)
        // openFs must succeed before any other operation on the volume.
        return NtfsOp(device, FsOps.FileSystemType.NTFS).also { assertEquals(OpResult.SUCCESS, it.openFs().result) }
    }

    private suspend fun openedOn(entry: PartitionTable.Entry, device: FileBlockDevice) =
        NtfsOp(ChildBlockDevice(device, entry.lba, entry.blocks), FsOps.FileSystemType.NTFS).also {
            assertEquals(OpResult.SUCCESS, it.openFs().result)
            assertEquals(entry.blocks * 512, it.getVolumeSize())
        }

    @Test
    fun formatPlacesThePartitionAsItsSizeRulesSay() = runBlocking {
        // MBR: from block 2048 to the end, less the blocks past a multiple of 8
        val mbrDevice = device(40965)
        // Traced: 40965 − 2048 = 38917 blocks, and 38917 = 8 × 4864 + 5, so the partition keeps
        // 38912 blocks.
        assertEquals(OpResult.SUCCESS, NtfsOp.format(application, mbrDevice, "MBR", hasPartitionTable = true).result)
        val mbr = MbrPartitionTable.read(mbrDevice)!!.entries.single()
        assertEquals(2048L, mbr.lba)
        assertEquals(40965L - 2048 - 5, mbr.blocks)
        assertEquals(MbrPartitionTable.Entry.Type.NTFS, mbr.partitionType)
        assertEquals("MBR", openedOn(mbr, mbrDevice).getVolumeName())
        // a size past the end shrinks by 128 blocks until it fits; no label gives "Volume Label"
        NtfsOp.format(application, mbrDevice, "", mainPartitionSize = 40965L * 512, hasPartitionTable = true)
        val shrunk = MbrPartitionTable.read(mbrDevice)!!.entries.single()
        assertEquals(40965L - 17 * 128, shrunk.blocks)
        assertEquals("Volume Label", openedOn(shrunk, mbrDevice).getVolumeName())

        // GPT keeps its backup (entry blocks + 8) free; the UEFI partition follows the main one
        val gptDevice = device(40960)
        // isGPT selects a GPT, and installRufus adds a second partition holding the UEFI image
        // from the assets.
        val formatted = NtfsOp.format(
            application, gptDevice, "GPT", hasPartitionTable = true, isGPT = true, installRufus = true
        )
        assertEquals(OpResult.SUCCESS, formatted.result)
        val (main, uefi) = GuidPartitionTable.read(gptDevice)!!.entries
        val uefiImage = application.assets.open("uefi/uefi-ntfs.img").readBytes()
        assertEquals(2048L, main.lba)
        // The expected size takes away the start at 2048, the 40 backup blocks and the UEFI
        // image's blocks, so the two partitions fill the rest of the device.
        assertEquals(40960L - 2048 - 40 - uefiImage.size / 512, main.blocks)
        assertEquals(main.lba + main.blocks, uefi.lba)
        assertEquals(uefiImage.size / 512L, uefi.blocks)
        // The UEFI partition must hold the asset bytes exactly.
        assertTrue(gptDevice.matchData(uefi.lba * 512, uefiImage))
        openedOn(main, gptDevice)

        // without a table the volume is the whole device
        val whole = device(20480)
        assertEquals(OpResult.SUCCESS, NtfsOp.format(application, whole, "ALL", hasPartitionTable = false).result)
        // Entry.Simple(0, 20480) covers the whole device.
        openedOn(PartitionTable.Entry.Simple(0, 20480), whole)
        // nothing fits before block 2048
        assertEquals(OpResult.FAILED, NtfsOp.format(application, device(2000), "X", hasPartitionTable = true).result)
    }

    /**
     * Bytes that vary with their position, so a misplaced or dropped chunk changes the comparison.
     */
    private fun pattern(size: Int) = ByteArray(size) { (it * 31 + 7).toByte() }

    @Test
    fun filesAndFoldersOnTheVolume() = runBlocking {
        val fs = mounted()
        assertEquals("DATA", fs.getVolumeName())
        val free = fs.getAvailableSpace()
        // A fresh volume here reports free space equal to the whole 32768 × 512 bytes.
        assertEquals(32768L * 512, free)
        assertEquals(OpResult.SUCCESS, fs.createDir("/iso/linux").result)
        assertEquals(OpResult.SUCCESS, fs.createFile("/iso/a.bin", 0).result)
        // Name lookup ignores case, so the upper-case path clashes with the existing file.
        assertEquals(OpResult.ERROR_EXIST, fs.createFile("/ISO/A.BIN", 0).result)
        val data = pattern(70000)
        val file = fs.openFile("/iso/a.bin").value!!
        UsbFileStreamFactory.createBufferedOutputStream(file).use { it.write(data) }
        // 70000 bytes need 18 clusters of 4096 (17 × 4096 = 69632 is too few), so free space falls
        // by 73728 bytes.
        assertEquals(free - 18 * 4096, fs.getAvailableSpace())
        val listed = fs.listFiles("/iso").value!!.associateBy { it.name }
        assertEquals(setOf("linux", "a.bin"), listed.keys)
        assertTrue(listed.getValue("linux").isDir)
        assertEquals(70000L, listed.getValue("a.bin").size)
        // Listed entries carry their full path from the root.
        assertEquals("/iso/a.bin", listed.getValue("a.bin").path)
        val reopened = fs.openFile("/iso/a.bin").value!!
        assertArrayEquals(data, UsbFileStreamFactory.createBufferedInputStream(reopened).use { it.readBytes() })

        assertEquals(OpResult.SUCCESS, fs.rename("/iso/a.bin", "/iso/b.bin").result)
        // moveFile creates the missing /new/deep folders on the way.
        assertEquals(OpResult.SUCCESS, fs.moveFile("/iso/b.bin", "/new/deep/c.bin").result)
        assertEquals(OpResult.SUCCESS, fs.moveDirectory("/iso/linux", "/new/linux").result)
        assertTrue(fs.listFiles("/iso").value!!.isEmpty())
        assertEquals(setOf("deep", "linux"), fs.listFiles("/new").value!!.map { it.name }.toSet())
        val moved = fs.openFile("/new/deep/c.bin").value!!
        assertArrayEquals(data, UsbFileStreamFactory.createBufferedInputStream(moved).use { it.readBytes() })
        // The old path no longer opens once the file has been renamed and moved.
        assertEquals(OpResult.FAILED, fs.openFile("/iso/a.bin").result)

        // delete removes a folder that is not empty, and all the space comes back.
        assertEquals(OpResult.SUCCESS, fs.delete("/new").result)
        assertFalse(fs.listFiles("/").value!!.any { it.name == "new" })
        assertEquals(free, fs.getAvailableSpace())
        // After closeFs the volume is unmounted, and further operations fail.
        fs.closeFs()
        assertFalse(fs.mounted)
        assertEquals(OpResult.FAILED, fs.createDir("/x").result)
    }

    @Test
    fun deletedAndRenamedPathsAreFreeAgain() = runBlocking {
        val fs = mounted()
        // a deleted folder is made again for a file in it
        assertEquals(OpResult.SUCCESS, fs.createDir("/d").result)
        assertEquals(OpResult.SUCCESS, fs.deleteDir("/d").result)
        assertEquals(OpResult.SUCCESS, fs.createFile("/d/a.bin", 0).result)
        // the old names of a renamed open file and of its folder are free
        assertEquals(OpResult.SUCCESS, fs.rename("/d/a.bin", "/d/b.bin").result)
        assertEquals(OpResult.SUCCESS, fs.createFile("/d/a.bin", 0).result)
        assertEquals(OpResult.SUCCESS, fs.rename("/d", "/e").result)
        // The old folder path must be gone after the rename, so that creating c.bin below makes a
        // fresh /d.
        assertFalse(Ntfs.dirExists("/d"))
        assertEquals(OpResult.SUCCESS, fs.createFile("/d/c.bin", 0).result)
        // /e keeps both files created before the rename, and c.bin went into the new /d.
        assertEquals(setOf("a.bin", "b.bin"), fs.listFiles("/e").value!!.map { it.name }.toSet())
    }

    @Test
    fun copiesADocumentFromAContentUri() = runBlocking {
        val fs = mounted()
        // 3 MiB plus 5 bytes, so the copy ends with a short tail.
        val source = File(folder.root, "picked.iso").apply { writeBytes(pattern(3 * 1024 * 1024 + 5)) }
        // The document is read through a content URI, as a picked document would be.
        val document = DocumentFile.fromSingleUri(application, TestFilesProvider.uriOf(source))!!
        // Records the last position and the completion. update() cancels the file system's work
        // once the position reaches cancelAt.
        val progress = object : ProgressCallback() {
            var last = 0L
            var completed = false
            var cancelAt = Long.MAX_VALUE
            override fun start(total: Long) {}
            override fun complete() { completed = true }
            override fun update(current: Long) {
                last = current
                if (current >= cancelAt) fs.cancel()
            }
        }
        assertEquals(OpResult.SUCCESS, fs.copyDocumentFileToFile(document, progress, application, "/picked.iso").result)
        assertTrue(progress.completed)
        // The last progress update equals the source length.
        assertEquals(source.length(), progress.last)
        val copy = fs.openFile("/picked.iso").value!!
        assertArrayEquals(source.readBytes(), UsbFileStreamFactory.createBufferedInputStream(copy).use { it.readBytes() })

        // Copying onto an existing path gives ERROR_EXIST, and a null progress callback is
        // accepted.
        assertEquals(OpResult.ERROR_EXIST, fs.copyDocumentFileToFile(document, null, application, "/picked.iso").result)
        // A cancelAt of 1 cancels at the first update. The partial file is left in place, shorter
        // than the source.
        progress.cancelAt = 1
        assertEquals(OpResult.CANCELED, fs.copyDocumentFileToFile(document, progress, application, "/again.iso").result)
        assertTrue(fs.openFile("/again.iso").value!!.size < source.length())
    }
}
