/*
 * Checks the on-disk layout written by LargeFat32Formatter, both by reading raw sectors from a
 * file-backed device and by mounting the image with FatFileSystem. It also checks the formatter's
 * FAT sizing on a device past 2^31 blocks and its refusals. Further tests cover AndroidFile path
 * search, UsbFileInputStream stopping at end of file with and without chunked reads, and
 * WimLibUpdateFlag.combine. Images live in the per-test TemporaryFolder.
 */
package com.torbera.filesystems

import com.torbera.blockdevice.BlockDevice
import com.torbera.blockdevice.FileBlockDevice
import com.torbera.commons.windows.WimLibUpdateFlag
import com.torbera.filesystems.fs.FsFile
import com.torbera.filesystems.fs.fat.FormatException
import com.torbera.filesystems.fs.fat.LargeFat32Formatter
import com.torbera.filesystems.image.AndroidFile
import com.torbera.filesystems.utils.UsbFileInputStream
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.util.FileDisk
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class Fat32AndUtilitiesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Reads one 512-byte sector at the given LBA and wraps it little-endian, the byte order of FAT
     * fields.
     */
    private fun sector(device: FileBlockDevice, lba: Long) =
        ByteBuffer.wrap(ByteArray(512).also { runBlocking { device.readBlocks(lba, it) } }).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun formatsALargeFat32Volume() = runBlocking {
        val image = File(folder.root, "fat.img")
        // 100 MiB gives 204800 sectors of 512 bytes, the total checked at offset 32.
        val device = FileBlockDevice.create(image, 100L * 1024 * 1024)
        assertTrue(LargeFat32Formatter.format(device, fsName = "FAT32", label = "usbdisk"))
        // The field at offset 50 names sector 6 as the backup boot sector, so sector 0 and sector
        // 6 must carry the same fields, each with its FSInfo sector right after it.
        for (lba in listOf(0L, 6L)) {
            val boot = sector(device, lba)
            // The boot sector must give 512 bytes per sector, 2 sectors per cluster and 32
            // reserved sectors.
            assertEquals(512.toShort(), boot.getShort(11))
            assertEquals(2.toByte(), boot.get(13))
            assertEquals(32.toShort(), boot.getShort(14))
            assertEquals(204800, boot.getInt(32))
            assertEquals(6.toShort(), boot.getShort(50))
            assertEquals(0xAA55.toShort(), boot.getShort(510))
            // The label is stored in upper case, and the type name is padded with spaces to 8
            // bytes.
            assertEquals("USBDISK", String(boot.array(), 71, 11).trimEnd('\u0000'))
            assertEquals("FAT32   ", String(boot.array(), 82, 8))
            val fsInfo = sector(device, lba + 1)
            // Checks the two FSInfo signatures and the next-free-cluster hint of 3.
            assertEquals(0x41615252, fsInfo.getInt(0))
            assertEquals(0x61417272, fsInfo.getInt(484))
            assertEquals(3, fsInfo.getInt(492))
        }
        // The FAT size in sectors comes from offset 36. The two FATs start after the 32 reserved
        // sectors and follow each other, so FAT n begins at 32 + n × fatSize.
        val fatSize = sector(device, 0).getInt(36)
        for (fat in 0..1) {
            val entries = sector(device, 32L + fat * fatSize)
            // In each FAT copy, entry 0 holds the F8 media value with the high bits set, and entry
            // 2 (byte 8) is marked as end of chain.
            assertEquals(0x0FFFFFF8, entries.getInt(0))
            assertEquals(0x0FFFFFFF, entries.getInt(8))
        }
        device.close()
        // Mounting with an independent FAT library proves the layout can be read. The root must
        // hold nothing but dot entries.
        val fs = FatFileSystem.read(FileDisk(image, true), true)
        assertTrue(fs.root.iterator().asSequence().none { it.name != "." && it.name != ".." })
    }

    @Test
    fun formatsAVolumeOfMoreThan2To31Blocks() = runBlocking {
        // 1 TiB and 32 MiB of 512-byte blocks; only single-block writes (boot, FSInfo, FAT) are kept
        val written = HashMap<Long, ByteArray>()
        val device = object : BlockDevice {
            override val blockSize = 512
            // 2^31 + 65536 blocks is more than Int can hold, so the formatter's block arithmetic
            // must not overflow.
            override val blocks = (1L shl 31) + 65536
            override val fd = -1
            override suspend fun init() {}
            // Every read fails, so formatting must work from writes alone.
            override suspend fun readBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int) = false
            override suspend fun writeBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean {
                if (length == blockSize) written[blockOffset] = buffer.copyOf()
                return true
            }
        }
        assertTrue(LargeFat32Formatter.format(device, fsName = "FAT32", label = "BIG"))
        val boot = ByteBuffer.wrap(written.getValue(0)).order(ByteOrder.LITTLE_ENDIAN)
        // Traced: (2147549184 − 32 + 128) / 8194 = 262088, plus 1 gives a FAT of 262089 sectors.
        assertEquals(((1L shl 31) + 65536 - 32 + 128) / 8194 + 1, boot.getInt(36).toLong())
    }

    @Test
    fun refusesSmallDevicesAndOtherFileSystems() {
        // A 16 MiB device is refused with FormatException. A file system name other than FAT32
        // gives IllegalArgumentException.
        val device = FileBlockDevice.create(File(folder.root, "small.img"), 16L * 1024 * 1024)
        assertThrows(FormatException::class.java) { runBlocking { LargeFat32Formatter.format(device, fsName = "FAT32", label = "X") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { LargeFat32Formatter.format(device, fsName = "NTFS", label = "X") } }
    }

    @Test
    fun androidFileSearchDescendsByName() {
        File(folder.root, "boot/grub").mkdirs()
        File(folder.root, "boot/grub/grub.cfg").writeText("menu")
        val root = AndroidFile(folder.root)
        // search descends one name at a time. It returns null for a missing name, or when the path
        // goes on below a file.
        assertEquals("menu", (root.search("boot/grub/grub.cfg") as AndroidFile).baseFile.readText())
        assertNull(root.search("boot/missing.cfg"))
        assertNull(root.search("boot/grub/grub.cfg/inner"))
    }

    /** A file of the given bytes whose reads, like NtfsFile's, give 0 at its end. */
    private class BytesFile(val bytes: ByteArray, override val chunkSize: Long = 0) : FsFile() {
        override var size = bytes.size.toLong()
        override var name = "file"
        override var path = "/file"
        override var isDir = false
        override var fileReference = 0L
        /**
         * A positive chunkSize turns chunk-only reads on.
         */
        override val onlyChunk get() = chunkSize > 0
        override fun open() = true
        /**
         * Copies min(siz, size − off) bytes starting at off, so a read at the end returns 0 rather
         * than -1.
         */
        override fun read(buf: ByteArray, siz: Int, off: Long) =
            minOf(siz.toLong(), size - off).toInt().also { bytes.copyInto(buf, 0, off.toInt(), off.toInt() + it) }
        override fun write(buf: ByteArray, siz: Int, off: Long) = -1
        override fun close() {}
    }

    /**
     * A stream that did not stop on a 0-byte read would loop forever, and the timeout turns that
     * into a failure.
     */
    @Test(timeout = 20000)
    fun fileStreamsEndAtTheEndOfTheFile() {
        val data = ByteArray(10000) { (it * 7).toByte() }
        // 10000 = 2 × 4096 + 1808, so the chunked file ends on a partial chunk. Both the unchunked
        // and the chunked file must stream exactly the data.
        for (file in listOf(BytesFile(data), BytesFile(data, chunkSize = 4096))) {
            assertArrayEquals(data, UsbFileInputStream(file).readBytes())
            assertArrayEquals(data, ByteArrayOutputStream().also { UsbFileInputStream(file).transferTo(it) }.toByteArray())
        }
        // a chunk is read whole, but only the asked bytes are counted
        assertEquals(100, UsbFileInputStream(BytesFile(data, chunkSize = 4096)).read(ByteArray(100), 0, 100))
    }

    @Test
    fun wimLibUpdateFlagsCombineToAMask() {
        // With no flags the mask is 0, and the same flag given twice still gives 1, so repeats are
        // not added up.
        assertEquals(0, WimLibUpdateFlag.combine())
        assertEquals(1, WimLibUpdateFlag.combine(WimLibUpdateFlag.SEND_PROGRESS, WimLibUpdateFlag.SEND_PROGRESS))
    }
}
