package com.torbera.filesystems.fs.fat

import com.torbera.filesystems.utils.DataStructure
import com.torbera.filesystems.utils.putFixedString
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Defaults describe a FAT32 boot sector: jump 0xEB 0x58 0x90, signature 41 (0x29) and the "FAT32
 * " type string. Size, FAT length and sector counts default to 0 and must be set before writing.
 */
class FatBootSector(
    var jmpBoot: ByteArray = byteArrayOf(0xeb.toByte(), 0x58.toByte(), 0x90.toByte()),
    var oemName: String = "MSWIN4.1",
    var bytesPerSector: Short = 0, //This field is the count of bytes per sector. This value may take on only the following values: 512, 1024, 2048 or 4096. Any value other than the above four will result in incompatibility with Windows/MS-DOS
    var sectorsPerCluster: Byte = 0, //This field is the number of sectors per allocation unit. This value must be a power of 2 that is greater than 0. The legal values are 1, 2, 4, 8, 16, 32, 64, and 128. Note, however, that a value should never be used that results in a "bytes per cluster" value(BPB_BytsPerSec * BPB_SecPerClus) greater than 32K (32 * 1024).
    var reservedSectorsCount: Short = 0, //This field is the number of reserved sectors in the reserved region of the volume starting at the first sector of the volume.This field must not be 0.For FAT12 and FAT16 volumes, this value should never be anything other than 1.For FAT32 volumes, the typical value is 32.

    var numOfFats: Byte = 0, //This field is the count of FAT data structures on the volume. This field should always contain the value 2 for any FAT volume of any type. Although Microsoft operating systems will properly support a value of 1, there will be subtle problems anytime that the media has to be repaired. Should not be other value different 2.
    var rootEntryCount: Short = 0,
    var totalSectors16: Short = 0, //If this field is 0, then BPB_TotSec32 must be non - zero.For FAT32 volumes, this field must be 0, and BPB_TotSec32 must be non - zero.For FAT12 and FAT16 volumes, this field contains the sector count, and BPB_TotSec32 is 0 if the total sector count "fits"(is less than 0x10000).
    var media: Byte = 0xf8.toByte(),
    var fatSize16: Short = 0, //This field is the FAT12/FAT16 16 - bit count of sectors occupied by ONE FAT. BPB_FATSz32 must be 0.
    var numOfHeads: Short = 0,
    var sectorsPerTrack: Short = 0, //This field is only relevant for media that have a geometry(volume is broken down into tracks by multiple heads and cylinders) and are visible on interrupt 0x13.This field contains the "sectors per track" geometry value.
    var hiddenSectors: Int = 0, //This field should be 0 for media that do not support partitions. Contains the count of hidden sectors preceding the partition that contains this FAT volume. This field is generally only relevant for media visible on interrupt 0x13.
    var totalSectors32: Int = 0, //This field is the new 32-bit total count of sectors on the volume. This count includes the count of all sectors in all four regions of the volume. This field can be 0; if it is 0, then BPB_TotSec16 must be non-zero. For FAT32 volumes, this field must be non-0. For FAT12/FAT16 volumes, this field contains the sector count if BPB_TotSec16 is 0 (count is greater than or equal to 0x10000).
    var fatSize32: Int = 0, //This field is the FAT32 32 - bit count of sectors occupied by ONE FAT. BPB_FATSz16 must be 0.
    var extFlags: Short = 0, //FAT32 Only Bits 0 - 3 -- Zero - based number of active FAT. Only valid if mirroring is disabled. Bits 4 - 6 -- Reserved. Bit 7 -- 0 means the FAT is mirrored at runtime into all FATs. -- 1 means only one FAT is active; it is the one referenced in bits 0 -- 3. Bits 8 - 15 -- Reserved.
    var fsVersion: Short = 0, //FAT32 Only High byte is major revision number. Low byte is minor revision number. This is the version number of the FAT32 volume. This supports the ability to update the FAT32 version on the disk with formatting and have the different versions supported by Windows, etc. The default value for this field is 0. It is the responsibility of higher-level formatting code to appropriately update this field value.
    var rootCluster: Int = 2, //FAT32 Only This is set to the cluster number of the first cluster of the root directory, usually 2 but not required. Note: Disk utilities should respect this field and not assume the root directory always starts on cluster 2.
    var fsInfo: Short = 1,
    var backupBootSector: Short = 0, //FAT32 Only This is set to the sector number in the reserved area of the volume of a backup copy of the boot record. Recommended value is 6. No other values are recommended. FAT32 file system formatting should set this to 6.
    var reserved1: ByteArray = ByteArray(12), //This field is reserved for future expansion. Must set the value of this field to 0.
    var driveNumber: Byte = 0x80.toByte(), //This field is the same as the definition as the BS_DrvNum field for FAT16 volumes.
    var reserved2: Byte = 0, //This field is reserved for future expansion. Must set the value of this field to 0.
    var bootSignature: Byte = 41, //This field is the boot signature that identifies that the extended boot signature fields in this structure. Should be 0x29.
    var bsVolId: Int = 0, //This field should be the volume serial number.It is usually generated by taking the current date and time.The algorithm for this is baSed on how MS - DOS generates a volume serial number.There is no requirement for the volume serial number algorithm to be this specific.This supports the use of programs that uniquely identify media.
    var volumeLabel: String = "NO NAME    ", //This field matches the 11 - byte volume label recorded in the root directory.
    var bsFilesystemType: String = "FAT32   " //This field is the same as the definition as the BS_FilSysType field for FAT12/FAT16. MS recommends that this field not be trusted when determining the volume type.
) : DataStructure {

    // Writes 90 bytes, little-endian, starting at the buffer's current position. The buffer needs
    // at least that much room left. For example, bytesPerSector lands at offset 11, fatSize32 at
    // 36, rootCluster at 44, bsVolId at 67 and the type string at 82.
    override fun writeTo(buffer: ByteBuffer) {
        // Changes the order of the caller's buffer as well, and it stays changed after this
        // returns.
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(jmpBoot)
        // Pads or cuts the name to exactly 8 bytes, so the fields after it stay at fixed offsets.
        buffer.putFixedString(oemName, 8)
        buffer.putShort(bytesPerSector)
        buffer.put(sectorsPerCluster)
        buffer.putShort(reservedSectorsCount)
        buffer.put(numOfFats)
        buffer.putShort(rootEntryCount)
        buffer.putShort(totalSectors16)
        buffer.put(media)
        buffer.putShort(fatSize16)
        // Sectors per track comes before the head count on disk (offsets 24 and 26), which is the
        // reverse of the constructor order.
        buffer.putShort(sectorsPerTrack)
        buffer.putShort(numOfHeads)
        buffer.putInt(hiddenSectors)
        buffer.putInt(totalSectors32)
        buffer.putInt(fatSize32)
        buffer.putShort(extFlags)
        buffer.putShort(fsVersion)
        buffer.putInt(rootCluster)
        buffer.putShort(fsInfo)
        buffer.putShort(backupBootSector)
        // Always writes exactly 12 bytes. A reserved1 shorter than 12 throws, and any bytes past
        // 12 are ignored.
        buffer.put(reserved1, 0, 12)
        buffer.put(driveNumber)
        buffer.put(reserved2)
        buffer.put(bootSignature)
        buffer.putInt(bsVolId)
        // The label takes 11 bytes and the type string 8, ending the structure at offset 90.
        buffer.putFixedString(volumeLabel, 11)
        buffer.putFixedString(bsFilesystemType, 8)
    }
}
