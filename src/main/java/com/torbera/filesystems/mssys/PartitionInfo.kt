package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice

// If FAT12 or FAT16
suspend fun BlockDevice.writeFat16PartitionC() =
        writeData(offset = 0x24, data = byteArrayOf())

// If FAT32
suspend fun BlockDevice.writeFat32PartitionC() =
        writeData(offset = 0x40, data = byteArrayOf())

// ----------------------- COMMON INFO -----------------------

// Partition Info
// Number of heads in the partition
suspend fun BlockDevice.writePartitionNumberOfHeads(heads: Int) =
        writeData(offset = 0x1A, data = byteArrayOf())

// Partition Info
// Start sector number of partition
suspend fun BlockDevice.writePartitionStartSectorNumber(startSector: Int) =
        writeData(offset = 0x1C, data = byteArrayOf())
