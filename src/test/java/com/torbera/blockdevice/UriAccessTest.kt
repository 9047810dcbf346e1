/*
 * Runs UriBlockDevice, UriRandomAccess and UriInStream under Robolectric against temporary files
 * that TestFilesProvider serves as content Uris. One test uses a device that starts 512 bytes into
 * its file and reads an MBR through a read-only device. The other seeks, reads, writes and
 * truncates through random access.
 */
package com.torbera.blockdevice

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.torbera.commons.UriInStream
import com.torbera.filesystems.pt.Chs
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.filesystems.pt.PartitionStyle
import com.torbera.filesystems.pt.PartitionTable
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Serves the files of the test's folder as content Uris, like a document provider. */
class TestFilesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The Uri's path is the file's absolute path, as uriOf builds it, and mode strings such as
     * "rw" become ParcelFileDescriptor flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        fun uriOf(file: File): Uri {
            // Registers the provider under the authority test.files on every call, before the Uri
            // is built, so the Uri resolves in the running Robolectric environment.
            Robolectric.setupContentProvider(TestFilesProvider::class.java, "test.files")
            return Uri.parse("content://test.files" + file.absolutePath)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class UriAccessTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun file(size: Int) = File.createTempFile("uri", ".img").apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test
    fun uriBlockDeviceReadsAndWritesThroughTheContentUri() = runBlocking {
        val file = file(2048)
        // The file's first 512 bytes lie before the device. Its size is 2048 − 512 = 1536, and
        // device byte 1 is file byte 513, which holds 513 mod 256 = 1.
        val device = UriBlockDevice(context, TestFilesProvider.uriOf(file), 512, "rw")
        assertEquals(1536L, device.size)
        val bytes = ByteArray(4)
        device.readData(1, bytes)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), bytes)
        // This lands at file byte 512, which is checked after close.
        device.writeData(0, byteArrayOf(9, 9))
        device.close()
        assertEquals(9.toByte(), file.readBytes()[512])

        // The partition table reads blocks through it with byte lengths, as from any device
        val image = File.createTempFile("mbr", ".img")
        // A single NTFS entry from lba 2048 to 2048 + 6144 − 1 = 8191. Chs.fromLba(2048) gives
        // 0/32/33, since 2048 = 32 × 63 + 32.
        MbrPartitionTable(partitionEntries = mutableListOf(MbrPartitionTable.Entry(0, Chs.fromLba(2048), MbrPartitionTable.Entry.Type.NTFS,
            Chs.fromLba(8191), 2048, 6144))).writeTo(FileBlockDevice.create(image, 6L * 1024 * 1024, true), PartitionStyle.PARTITION_STYLE_MBR)
        // force on a read-only device keeps its size
        val table = PartitionTable.read(UriBlockDevice(context, TestFilesProvider.uriOf(image), mode = "r").apply { force(false) })
        assertEquals(listOf(2048L to 6144L), (table as MbrPartitionTable).entries.map { it.lba to it.blocks })
    }

    @Test
    fun uriRandomAccessSeeksReadsAndWrites() {
        val file = file(1000)
        val access = UriRandomAccess(context, TestFilesProvider.uriOf(file), "rw")
        assertEquals(1000L, access.length())
        val bytes = ByteArray(3)
        assertEquals(3, access.readData(10, bytes))
        assertArrayEquals(byteArrayOf(10, 11, 12), bytes)
        access.seek(900)
        // Only 100 bytes lie between position 900 and the length 1000, so skipBytes moves 100, not
        // 200.
        assertEquals(100, access.skipBytes(200))
        access.seek(5)
        // Writes the array's bytes 1 and 2 (7 and 7) at positions 5 and 6, so file byte 6, which
        // held 6, now reads 7.
        access.write(byteArrayOf(6, 7, 7), 1, 2)
        assertEquals(7, access.read())
        assertEquals(7, file.readBytes()[6].toInt())
        assertTrue(access.canRead())
        // the archive reader's stream moves on by what it reads
        val stream = UriInStream(access)
        // Whence 0 seeks from the start and 1 from the current position, so seek(0, 1) reports
        // where the 4-byte read left the stream: 10 + 4 = 14.
        stream.seek(10, 0)
        assertEquals(4, stream.read(ByteArray(4)))
        assertEquals(14L, stream.seek(0, 1))
        // Truncates the file itself, and byte 499 keeps the value it was given at creation, 499
        // cut to a byte.
        access.setLength(500)
        assertEquals(500L, file.length())
        assertEquals(500L, access.length())
        assertEquals(499.toByte(), file.readBytes()[499])
        access.close()
        assertFalse(access.canRead())

        // a write to a read-only file fails instead of passing as done, and closing leaves no file behind
        val temps = { File(System.getProperty("java.io.tmpdir")).list()!!.count { it.startsWith("temp-") } }
        // Counts the files whose names start with temp- in the system temp folder, before the
        // read-only access is opened and after it is closed.
        val before = temps()
        val readOnly = UriRandomAccess(context, TestFilesProvider.uriOf(file), "r")
        assertThrows(IOException::class.java) { readOnly.write(byteArrayOf(1)) }
        readOnly.close()
        assertEquals(before, temps())
    }
}
