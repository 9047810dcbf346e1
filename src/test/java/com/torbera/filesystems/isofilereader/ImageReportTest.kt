/*
 * Builds small ISO 9660 images in memory and runs ImageReport.analyzeImage on them through a
 * content URI. It checks what is detected for a Linux image (syslinux, GRUB, EFI loaders, label,
 * unpacked size) and for a Windows-like image (bootmgr, install.wim, WinPE, old syslinux modules).
 * analyze() returns the report together with the reader and the raw ISO, which each test closes.
 * The remaining tests check Syslinux.getSyslinuxVersion directly and that a file that is not an
 * image throws.
 */
package com.torbera.filesystems.isofilereader

import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.TestFilesProvider
import com.torbera.filesystems.image.Syslinux
import com.torbera.filesystems.utils.Architecture
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.FileDisk
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageReportTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val application = RuntimeEnvironment.getApplication()

    /** A minimal ISO 9660 image: the volume descriptors, one sector a directory, then the files. */
    private fun iso(label: String, files: Map<String, ByteArray>): File {
        // The text before the last slash, or the root "" for a top-level name.
        fun parent(path: String) = path.substringBeforeLast('/', "")
        // The root plus every prefix of each file path. "boot/grub/i386-pc/normal.mod" gives boot,
        // boot/grub and boot/grub/i386-pc, and distinct drops repeats.
        val directories = (listOf("") + files.keys.flatMap { path ->
            path.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" }
        }).distinct()
        val sectors = mutableMapOf<String, Int>()
        // Sector 18 is the first after the descriptors at 16 and 17. Each directory gets one
        // sector, and each file gets ceil(size / 2048) sectors, so 3000 bytes take 2.
        var next = 18
        for (directory in directories) sectors[directory] = next++
        for ((path, bytes) in files) sectors[path] = next.also { next += (bytes.size + 2047) / 2048 }
        val image = ByteBuffer.allocate(next * 2048)
        // Writes a both-endian field, little-endian then big-endian, as ISO 9660 stores them: two
        // shorts when bytes is 2, otherwise two ints.
        fun both(buffer: ByteBuffer, value: Int, bytes: Int) {
            if (bytes == 2) buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).order(ByteOrder.BIG_ENDIAN).putShort(value.toShort())
            else buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(value).order(ByteOrder.BIG_ENDIAN).putInt(value)
        }
        fun record(name: ByteArray, sector: Int, size: Int, directory: Boolean): ByteArray {
            // The record length is 33 plus the name, rounded up to even. A 1-byte name gives 34,
            // and "isolinux.bin" (12 bytes) gives 46.
            val length = (33 + name.size + 1) / 2 * 2
            // The length byte and an extended attribute length of 0 come first, then the extent
            // sector and the data length.
            val record = ByteBuffer.allocate(length).put(length.toByte()).put(0)
            both(record, sector, 4); both(record, size, 4)
            // The flags byte 2 marks a directory, and byte 28 holds a volume sequence number of 1.
            // The name length and the name follow.
            record.position(25).put(if (directory) 2 else 0)
            record.position(28); both(record, 1, 2)
            return record.put(name.size.toByte()).put(name).array()
        }
        for (directory in directories) {
            image.position(sectors.getValue(directory) * 2048)
            // Every directory sector opens with "." (name byte 0) pointing to itself and ".."
            // (name byte 1) pointing to its parent. parent("") is "", so the root's ".." is the
            // root.
            image.put(record(byteArrayOf(0), sectors.getValue(directory), 2048, true))
            image.put(record(byteArrayOf(1), sectors.getValue(parent(directory)), 2048, true))
            // Then one record for each direct child. A path not in files is a directory and is
            // recorded with size 2048.
            for (path in directories.drop(1) + files.keys) if (path != directory && parent(path) == directory) {
                image.put(record(path.substringAfterLast('/').toByteArray(), sectors.getValue(path), files[path]?.size ?: 2048, path !in files))
            }
        }
        for ((path, bytes) in files) image.position(sectors.getValue(path) * 2048).put(bytes)
        // The primary volume descriptor at sector 16: type 1, the standard identifier, version 1.
        image.position(16 * 2048).put(byteArrayOf(1) + "CD001".toByteArray() + byteArrayOf(1))
        // The volume identifier, padded with spaces to 32 bytes.
        image.position(16 * 2048 + 40).put(label.padEnd(32).toByteArray())
        // The volume space size is the total sector count.
        image.position(16 * 2048 + 80); both(image, next, 4)
        // Set size 1, sequence number 1, logical block size 2048.
        image.position(16 * 2048 + 120); both(image, 1, 2); both(image, 1, 2); both(image, 2048, 2)
        // The root directory record points to sector 18.
        image.position(16 * 2048 + 156).put(record(byteArrayOf(0), 18, 2048, true))
        // Sector 17 is the set terminator, type 255.
        image.position(17 * 2048).put(byteArrayOf(-1) + "CD001".toByteArray() + byteArrayOf(1))
        return File(folder.root, "$label.iso").apply { writeBytes(image.array()) }
    }

    /**
     * Puts the version banner at byte 64 of a 512-byte block, where these tests place it.
     */
    private fun signature(text: String) = ByteArray(512).also { text.toByteArray().copyInto(it, 64) }

    private fun analyze(image: File) = runBlocking {
        val report = ImageReport()
        val (reader, rawIso) = report.analyzeImage(application, DocumentFile.fromSingleUri(application, TestFilesProvider.uriOf(image))!!)
        Triple(report, reader, rawIso)
    }

    @Test
    fun analyzesALinuxImage() {
        val efiImg = File(folder.root, "efi.img")
        // A 1 MiB FAT image with EFI/BOOT/BOOTIA32.EFI becomes boot/grub/efi.img, so the report
        // finds a boot loader inside it.
        SuperFloppyFormatter.get(FileDisk.create(efiImg, 1024 * 1024)).format().apply {
            root.addDirectory("EFI").directory.addDirectory("BOOT").directory.addFile("BOOTIA32.EFI")
            close()
        }
        val files = mapOf(
            "isolinux/isolinux.bin" to signature("ISOLINUX 6.03 2014-10-06"),
            "isolinux/isolinux.cfg" to "default linux".toByteArray(),
            "boot/grub/grub.cfg" to "menuentry linux {}".toByteArray(),
            "boot/grub/i386-pc/normal.mod" to "GNU GRUB  version %s\u00002.06\u0000".toByteArray(),
            "boot/grub/efi.img" to efiImg.readBytes(),
            "efi/boot/bootx64.efi" to "MZ".toByteArray()
        )
        val image = iso("LIVE_2024", files)
        // Writes 55 AA at bytes 510 and 511 of the image. With it the report calls the image
        // bootable, while the Windows image below lacks it and is not.
        image.writeBytes(image.readBytes().also { it[510] = 0x55; it[511] = 0xAA.toByte() })
        val (report, reader, rawIso) = analyze(image)
        assertEquals("LIVE_2024", report.label)
        assertTrue(report.isIso && report.isBootableImg && !report.isDdOnly())
        assertTrue(report.isBiosBootable() && report.isEfiBootable() && report.hasPersistence)
        assertEquals(listOf(Architecture.X64), report.regularEfiFiles)
        assertTrue(report.hasEfiImg && report.hasEfiImgBootLoaders && report.hasGrub && !report.hasWindows)
        // The banner version 6.03 is packed as 0x603.
        assertEquals(0x603 to "/2014", report.slVersion to report.slVersionExtra)
        assertArrayEquals(arrayOf(0x407 to "", 0x603 to ""), ImageReport.embeddedSlVersions)
        assertFalse(report.needsSyslinuxOverwrite)
        // The GRUB version is the string that follows the "version %s" text in normal.mod.
        assertEquals("2.06", report.grub2Version)
        // The config entry found is isolinux.cfg, not grub.cfg.
        assertEquals("isolinux/isolinux.cfg", report.configEntry?.path)
        assertEquals(
            setOf(ImageEntry.Type.ISOLINUX_BIN, ImageEntry.Type.SYSLINUX_CFG, ImageEntry.Type.GRUB_CFG, ImageEntry.Type.GRUB_NORMAL_MOD, ImageEntry.Type.EFI_IMG),
            report.specialEntries.map { it.type }.toSet()
        )
        // The unpacked size is the sum of the file sizes only; directory records add nothing.
        assertEquals(files.values.sumOf { it.size.toLong() }, report.unPackSize)
        assertEquals("default linux", String(reader.entries.first { it.path == "isolinux/isolinux.cfg" }.readBytes()))
        reader.close()
        rawIso.close()
    }

    @Test
    fun classifiesWindowsFilesAndOldSyslinuxModules() {
        val (report, reader, rawIso) = analyze(iso("WIN", mapOf(
            "bootmgr" to ByteArray(1),
            "sources/install.wim" to ByteArray(1),
            "i386/txtsetup.sif" to "OsLoadOptions = \"/MININT /fastdetect\"".toByteArray(),
            "i386/ntdetect.com" to ByteArray(1),
            "syslinux/ldlinux.sys" to signature("SYSLINUX 5.10 "),
            "syslinux/menu.c32" to ByteArray(53500),
            "syslinux/vesamenu.c32" to ByteArray(147999)
        )))
        assertFalse(report.isBootableImg)
        assertTrue(report.hasBootmgr && report.hasWinist && report.usesMinint && report.hasWindows && !report.hasPersistence)
        // An i386 folder holding txtsetup.sif and ntdetect.com is reported as one WinPe.
        assertEquals(listOf("i386" to setOf("txtsetup.sif", "ntdetect.com")), report.winPes.map { it.directory to it.files })
        // Compared as a list, so the order of the special entries is checked too. Of the two .c32
        // modules, only menu.c32 at these sizes is classed as old.
        assertEquals(
            listOf(ImageEntry.Type.WININST, ImageEntry.Type.WINPE_TXTSETUP, ImageEntry.Type.LDLINUX_SYS, ImageEntry.Type.OLD_MENU_C32),
            report.specialEntries.map { it.type }
        )
        assertTrue(report.needsSyslinuxOverwrite)
        reader.close()
        rawIso.close()
    }

    @Test
    fun syslinuxVersionIsTakenAfterIsoOrSysOnly() {
        // The banner starts with EXTLINUX 3.86, but the version is read after ISOLINUX, so the
        // result is 0x603.
        assertEquals(0x603 to "", Syslinux.getSyslinuxVersion(signature("EXTLINUX 3.86 ISOLINUX 6.03 ")))
    }

    @Test
    fun aFileThatIsNotAnImageIsRefused() {
        val notAnImage = File(folder.root, "notes.iso").apply { writeText("not an image ".repeat(400)) }
        // A 5200-byte text file; any exception is accepted.
        assertThrows(Exception::class.java) { analyze(notAnImage) }
    }
}
