/*
 * Round-trips MBR and GPT tables through writeTo and PartitionTable.read on file-backed devices.
 * It also checks the MBR boot code chosen from an ImageReport, the fallback to the backup GPT and
 * the final refusal, the whole-device table, CHS conversion, and findFsOffset locating a FAT32
 * boot sector. Helpers read raw bytes, so the checks compare the on-disk layout directly. Each
 * device is a new temp file sized in MiB, which is 2048 blocks per MiB.
 */
package com.torbera.filesystems.pt

import com.torbera.blockdevice.ChildBlockDevice
import com.torbera.blockdevice.FileBlockDevice
import com.torbera.filesystems.fs.fat.LargeFat32Formatter
import com.torbera.filesystems.isofilereader.ImageEntry
import com.torbera.filesystems.isofilereader.ImageReport
import com.torbera.filesystems.isofilereader.WinPe
import com.torbera.filesystems.mssys.findFsOffset
import com.torbera.filesystems.utils.Architecture
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The application registers the GPT, MBR and whole-device creators that PartitionTable.read tries. */
@RunWith(RobolectricTestRunner::class)
class PartitionTableTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun device(megabytes: Long) = FileBlockDevice.create(File.createTempFile("disk", ".img", folder.root), megabytes * 1024 * 1024, true)

    private fun bytes(device: FileBlockDevice, offset: Long, length: Int) = ByteArray(length).also { runBlocking { device.readData(offset, it) } }

    /**
     * The first 40 bytes as ASCII with trailing zero bytes removed, which holds the boot code text
     * written by writeTo.
     */
    private fun bootCode(device: FileBlockDevice) = String(bytes(device, 0, 40), Charsets.US_ASCII).trimEnd('\u0000')

    private fun mbrEntry(active: Int, lba: Long, blocks: Long, type: MbrPartitionTable.Entry.Type) =
        MbrPartitionTable.Entry(active.toByte(), Chs.fromLba(lba), type, Chs.fromLba(lba + blocks - 1), lba, blocks)

    @Test
    fun mbrIsWrittenAndReadBack() = runBlocking {
        val device = device(4)
        // The first entry ends at 6143, so the second begins right after it at 6144.
        MbrPartitionTable(partitionEntries = mutableListOf(
            mbrEntry(0x80, 2048, 4096, MbrPartitionTable.Entry.Type.NTFS),
            mbrEntry(0, 6144, 1024, MbrPartitionTable.Entry.Type.EFI_FAT)
        )).writeTo(device, PartitionStyle.PARTITION_STYLE_MBR)
        val table = PartitionTable.read(device) as MbrPartitionTable
        assertEquals(listOf(2048L to 4096L, 6144L to 1024L), table.entries.map { it.lba to it.blocks })
        assertEquals(listOf(true, false), table.entries.map { it.active })
        assertEquals(listOf(MbrPartitionTable.Entry.Type.NTFS, MbrPartitionTable.Entry.Type.EFI_FAT), table.entries.map { it.partitionType })
        // Traced: 2048 / 63 = 32 remainder 32, so head 32, sector 33 (sectors count from 1) and
        // cylinder 0.
        assertEquals(Chs(0, 32, 33), table.entries[0].firstSectorChs)
        // The last sector is 6144 + 1024 − 1 = 7167.
        assertEquals(Chs.fromLba(7167), table.entries[1].lastSectorChs)
        // The disk signature at 0x1B8 must be filled in.
        assertFalse(bytes(device, 0x1B8, 4).all { it == 0.toByte() })
        assertArrayEquals(byteArrayOf(0x55, 0xAA.toByte()), bytes(device, 510, 2))
    }

    @Test
    fun bootCodeIsChosenFromTheImageReport() = runBlocking {
        fun report(setup: ImageReport.() -> Unit) = ImageReport().apply(setup)
        val syslinux = report { slVersion = 0x603 }
        // Each case gives a report, the UEFI flag and the expected boot code text. A null report,
        // or syslinux with x64 EFI files, leaves the boot code area empty.
        val cases = listOf(
            Triple(null, false, ""),
            Triple(report { hasBootmgr = true }, false, "placeholder MBR boot code: windows 7"),
            Triple(report { winPes += WinPe("i386") }, false, "placeholder MBR boot code: rufus"),
            Triple(syslinux, true, "placeholder MBR boot code: rufus"),
            Triple(syslinux, false, "placeholder MBR boot code: syslinux"),
            Triple(report { specialEntries += ImageEntry("boot/grub/i386-pc/normal.mod", ImageEntry.Type.GRUB_NORMAL_MOD) }, false, "placeholder MBR boot code: grub2"),
            Triple(report { slVersion = 0x603; regularEfiFiles += Architecture.X64 }, false, "")
        )
        for ((imageReport, uefi, expected) in cases) {
            val device = device(1)
            MbrPartitionTable(partitionEntries = mutableListOf(mbrEntry(0x80, 64, 100, MbrPartitionTable.Entry.Type.NTFS)))
                .writeTo(device, PartitionStyle.PARTITION_STYLE_MBR, uefi, imageReport)
            assertEquals(expected, bootCode(device))
            // WinPe without minint boots with the alternative active flag
            assertEquals(if (imageReport?.hasWinPe == true) 0x81.toByte() else 0x80.toByte(), bytes(device, 446, 1)[0])
        }
        // On a GPT disk the protective MBR's code depends only on the UEFI flag here.
        for ((uefi, expected) in listOf(false to "placeholder MBR boot code: syslinux gpt", true to "placeholder MBR boot code: rufus message")) {
            val device = device(1)
            GuidPartitionTable().writeTo(device, uefi, syslinux)
            assertEquals(expected, bootCode(device))
        }
    }

    @Test
    fun gptIsWrittenAndReadBack() = runBlocking {
        val device = device(4)
        val entries = mutableListOf(
            GuidPartitionTable.Entry(GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION, UUID.randomUUID(), 2048, 6143, 0, "data"),
            GuidPartitionTable.Entry(GuidPartitionTable.Entry.Type.EFI_SYSTEM_PARTITION, UUID.randomUUID(), 6144, 8000, Long.MIN_VALUE or 1, "efi")
        )
        GuidPartitionTable(partitionEntries = entries).writeTo(device)
        val table = PartitionTable.read(device) as GuidPartitionTable
        assertEquals(entries.map { listOf(it.type, it.uniqueGuid, it.lba, it.blocks, it.attributes, it.name) },
            table.partitionEntries.map { listOf(it.type, it.uniqueGuid, it.lba, it.blocks, it.attributes, it.name) })
        assertEquals(4096L, table.entries[0].blocks)
        // The protective MBR carries type EFI_GPT at 446 + 4, yet MbrPartitionTable.read refuses
        // it.
        assertNull(MbrPartitionTable.read(device))
        assertEquals(MbrPartitionTable.Entry.Type.EFI_GPT.code.toByte(), bytes(device, 446 + 4, 1)[0])
        // The disk GUID is at offset 56 of the header in block 1, and the backup header in the
        // last block must hold the same GUID.
        val diskGuid = bytes(device, 512 + 56, 16)
        assertFalse(diskGuid.all { it == 0.toByte() })
        assertArrayEquals(diskGuid, bytes(device, (device.blocks - 1) * 512 + 56, 16))
        assertEquals(32L, GuidPartitionTable.getEntryBlockCount(device))
    }

    @Test
    fun gptChecksFallBackToTheBackupThenRefuse() = runBlocking {
        val device = device(1)
        val entry = GuidPartitionTable.Entry(GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION, UUID.randomUUID(), 40, 1000, 0, "data")
        // The byte offset of the last block, where the backup header sits.
        val lastBlock = (device.blocks - 1) * 512
        // A changed first usable LBA breaks the header CRC, a changed entry name the entries' CRC
        for (damage in listOf(512L + 40, 1024L + 56)) {
            GuidPartitionTable(partitionEntries = mutableListOf(entry)).writeTo(device)
            device.writeData(damage, byteArrayOf(0x7F))
            // After either kind of damage, read still returns the entry from the backup copy.
            assertEquals(listOf(entry.uniqueGuid), (PartitionTable.read(device) as GuidPartitionTable).entries.map { it.uniqueGuid })
        }
        // The primary entries are still damaged from the last pass, so breaking the backup header
        // leaves no valid copy.
        device.writeData(lastBlock, "EFI TRAP".toByteArray())
        assertThrows(UnsupportedPartitionTableException::class.java) { runBlocking { PartitionTable.read(device) } }
        // An MBR rewrite wipes the backup GPT at the end, and without 55 AA no MBR is read
        MbrPartitionTable().writeTo(device, PartitionStyle.PARTITION_STYLE_MBR)
        // The last 33 blocks, the backup header and its 32 entry blocks, must now be zero.
        assertTrue(bytes(device, lastBlock - 32 * 512, 33 * 512).all { it == 0.toByte() })
        device.writeData(510, byteArrayOf(0, 0))
        assertNull(MbrPartitionTable.read(device))
    }

    @Test
    fun aDeviceWithoutTableIsOneWholeEntry() = runBlocking {
        val device = device(1)
        val table = PartitionTable.read(device)
        assertTrue(table is FsPartitionTable)
        // A blank 1 MiB device is read as one entry covering blocks 0 to 2048.
        assertEquals(listOf(0L to 2048L), table!!.entries.map { it.lba to it.blocks })
    }

    @Test
    fun chsAddressesOfLbas() {
        // LBA 0 is sector 1, and 255 × 63 = 16065 is the first block of cylinder 1. The third case
        // is the last address that can be written exactly.
        assertEquals(Chs(0, 0, 1), Chs.fromLba(0))
        assertEquals(Chs(1, 0, 1), Chs.fromLba(255 * 63))
        assertEquals(Chs(1023, 254, 63), Chs.fromLba(1023L * 255 * 63 + 254 * 63 + 62))
        // Past cylinder 1023 the address is capped at FE FF FF
        assertEquals(Chs(1023, 254, 63), Chs.fromLba(1024L * 255 * 63))
        // Int.MAX_VALUE, far past cylinder 1023, also encodes as FE FF FF.
        assertArrayEquals(byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0xFF.toByte()), Chs.fromLba(Int.MAX_VALUE.toLong()).toByteArray())
        // A cylinder above 255 must survive toByteArray and getChs.
        assertEquals(Chs(700, 17, 5), ByteBuffer.wrap(Chs(700, 17, 5).toByteArray()).getChs())
    }

    @Test
    fun findFsOffsetFindsAFat32Partition() = runBlocking {
        val device = device(48)
        // At lba 2048 the boot sector is in the second 1 MiB chunk the search reads
        assertTrue(LargeFat32Formatter.format(ChildBlockDevice(device, 2048, device.blocks - 2048), fsName = "FAT32", label = "data"))
        // The offset is in bytes: 2048 × 512 = 1048576.
        assertEquals(2048 * 512, device.findFsOffset())
        // A 2 MiB device with no file system gives -1.
        assertEquals(-1, device(2).findFsOffset())
    }
}
