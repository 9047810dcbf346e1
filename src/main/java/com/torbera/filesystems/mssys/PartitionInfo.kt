package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice

// If FAT12 or FAT16
suspend fun BlockDevice.writeFat16PartitionC() =
        writeData(dataOffset = 0x24, buffer = byteArrayOf())

// If FAT32
suspend fun BlockDevice.writeFat32PartitionC() =
        writeData(dataOffset = 0x40, buffer = byteArrayOf())

// ----------------------- COMMON INFO -----------------------

// Partition Info
// Number of heads in the partition
suspend fun BlockDevice.writePartitionNumberOfHeads(heads: Int) =
        writeData(dataOffset = 0x1A, buffer = byteArrayOf())

// Partition Info
// Start sector number of partition
suspend fun BlockDevice.writePartitionStartSectorNumber(startSector: Int) =
        writeData(dataOffset = 0x1C, buffer = byteArrayOf())
