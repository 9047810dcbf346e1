package com.torbera.filesystems

import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.FileBlockDevice
import com.torbera.blockdevice.TestFilesProvider
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpResult
import com.torbera.filesystems.fs.fat.UsbFileStreamFactory
import com.torbera.filesystems.fs.ntfs3g.NtfsOp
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

    private fun device(blocks: Long) = FileBlockDevice.create(File(folder.root, "ntfs$blocks.img"), blocks * 512)

    private suspend fun mounted(): NtfsOp {
        val device = device(32768)
        assertEquals(OpResult.SUCCESS, NtfsOp.format(application, device, "DATA", hasPartitionTable = false).result)
        return NtfsOp(device, FsOps.FileSystemType.NTFS).also { assertEquals(OpResult.SUCCESS, it.openFs().result) }
    }

    private fun pattern(size: Int) = ByteArray(size) { (it * 31 + 7).toByte() }

    @Test
    fun filesAndFoldersOnTheVolume() = runBlocking {
        val fs = mounted()
        assertEquals("DATA", fs.getVolumeName())
        val free = fs.getAvailableSpace()
        assertEquals(32768L * 512, free)
        assertEquals(OpResult.SUCCESS, fs.createDir("/iso/linux").result)
        assertEquals(OpResult.SUCCESS, fs.createFile("/iso/a.bin", 0).result)
        assertEquals(OpResult.ERROR_EXIST, fs.createFile("/ISO/A.BIN", 0).result)
        val data = pattern(70000)
        val file = fs.openFile("/iso/a.bin").value!!
        UsbFileStreamFactory.createBufferedOutputStream(file).use { it.write(data) }
        assertEquals(free - 18 * 4096, fs.getAvailableSpace())
        val listed = fs.listFiles("/iso").value!!.associateBy { it.name }
        assertEquals(setOf("linux", "a.bin"), listed.keys)
        assertTrue(listed.getValue("linux").isDir)
        assertEquals(70000L, listed.getValue("a.bin").size)
        assertEquals("/iso/a.bin", listed.getValue("a.bin").path)
        val reopened = fs.openFile("/iso/a.bin").value!!
        assertArrayEquals(data, UsbFileStreamFactory.createBufferedInputStream(reopened).use { it.readBytes() })

        assertEquals(OpResult.SUCCESS, fs.rename("/iso/a.bin", "/iso/b.bin").result)
        assertEquals(OpResult.SUCCESS, fs.moveFile("/iso/b.bin", "/new/deep/c.bin").result)
        assertEquals(OpResult.SUCCESS, fs.moveDirectory("/iso/linux", "/new/linux").result)
        assertTrue(fs.listFiles("/iso").value!!.isEmpty())
        assertEquals(setOf("deep", "linux"), fs.listFiles("/new").value!!.map { it.name }.toSet())
        val moved = fs.openFile("/new/deep/c.bin").value!!
        assertArrayEquals(data, UsbFileStreamFactory.createBufferedInputStream(moved).use { it.readBytes() })
        assertEquals(OpResult.FAILED, fs.openFile("/iso/a.bin").result)

        assertEquals(OpResult.SUCCESS, fs.delete("/new").result)
        assertFalse(fs.listFiles("/").value!!.any { it.name == "new" })
        assertEquals(free, fs.getAvailableSpace())
        fs.closeFs()
        assertFalse(fs.mounted)
        assertEquals(OpResult.FAILED, fs.createDir("/x").result)
    }

    @Test
    fun copiesADocumentFromAContentUri() = runBlocking {
        val fs = mounted()
        val source = File(folder.root, "picked.iso").apply { writeBytes(pattern(3 * 1024 * 1024 + 5)) }
        val document = DocumentFile.fromSingleUri(application, TestFilesProvider.uriOf(source))!!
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
        assertEquals(source.length(), progress.last)
        val copy = fs.openFile("/picked.iso").value!!
        assertArrayEquals(source.readBytes(), UsbFileStreamFactory.createBufferedInputStream(copy).use { it.readBytes() })

        assertEquals(OpResult.ERROR_EXIST, fs.copyDocumentFileToFile(document, null, application, "/picked.iso").result)
        progress.cancelAt = 1
        assertEquals(OpResult.CANCELED, fs.copyDocumentFileToFile(document, progress, application, "/again.iso").result)
        assertTrue(fs.openFile("/again.iso").value!!.size < source.length())
    }
}
