package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.mssys.bytes.MBR_GRUB2_0x0
import com.torbera.filesystems.mssys.bytes.MBR_GRUB4DOS_0x0
import com.torbera.filesystems.mssys.bytes.MBR_KOLIBRI_0x0
import com.torbera.filesystems.mssys.bytes.MBR_REACTOS_0x0
import com.torbera.filesystems.mssys.bytes.MBR_RUFUS_0x0
import com.torbera.filesystems.mssys.bytes.MBR_RUFUS_MSG_0x0
import com.torbera.filesystems.mssys.bytes.MBR_SYSLINUX_0x0
import com.torbera.filesystems.mssys.bytes.MBR_SYSLINUX_GPT_0x0
import com.torbera.filesystems.mssys.bytes.MBR_WIN7_0x0
import com.torbera.filesystems.mssys.bytes.MBR_ZERO_0x0

// Offset of the Windows disk signature, 4 bytes before the partition entries
const val WINDOWS_DISK_SIGNATURE_OFFSET = 0x1B8L

// Offset of the disk GUID in the GPT header, which lies in the block after the MBR
const val GPT_DISK_GUID_OFFSET = 0x38L

// Each writer puts its boot code at 0x0 and the boot mark at 0x1FE
private suspend fun BlockDevice.writeMbr(bootCode: ByteArray) =
    writeData(0, bootCode) == bootCode.size && writeBootMark()

/**
 * 440 zero bytes wipe the boot code and leave the disk signature and the partition table as they
 * are.
 */
suspend fun BlockDevice.writeZeroMbr() = writeMbr(MBR_ZERO_0x0)

suspend fun BlockDevice.writeRufusMbr() = writeMbr(MBR_RUFUS_0x0)

suspend fun BlockDevice.writeRufusMsgMbr() = writeMbr(MBR_RUFUS_MSG_0x0)

suspend fun BlockDevice.writeWin7Mbr() = writeMbr(MBR_WIN7_0x0)

suspend fun BlockDevice.writeSyslinuxMbr() = writeMbr(MBR_SYSLINUX_0x0)

suspend fun BlockDevice.writeSyslinuxGptMbr() = writeMbr(MBR_SYSLINUX_GPT_0x0)

suspend fun BlockDevice.writeGrub2Mbr() = writeMbr(MBR_GRUB2_0x0)

suspend fun BlockDevice.writeGrub4DosMbr() = writeMbr(MBR_GRUB4DOS_0x0)

suspend fun BlockDevice.writeReactMbr() = writeMbr(MBR_REACTOS_0x0)

suspend fun BlockDevice.writeKolibriMbr() = writeMbr(MBR_KOLIBRI_0x0)

// The 4-byte signature by which Windows tells MBR disks apart
suspend fun BlockDevice.writeWindowsDiskSignature(signature: ByteArray) =
    writeData(WINDOWS_DISK_SIGNATURE_OFFSET, signature) == signature.size

// The disk GUID of a GPT disk, into the primary header (GuidPartitionTable.writeTo keeps it)
suspend fun BlockDevice.writeWindowsGuid(guid: ByteArray) =
    writeData(blockSize + GPT_DISK_GUID_OFFSET, guid) == guid.size
