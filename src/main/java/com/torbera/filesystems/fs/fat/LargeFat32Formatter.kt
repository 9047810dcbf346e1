/*
 * Formats a block device as FAT32 by computing the geometry, zeroing the metadata region and
 * writing the boot sector, FS info sector and the first sector of each FAT. `format` first calls
 * `checkArguments`, then picks a cluster size, sizes the FAT with `getFatSizeSectors`, and checks
 * the cluster count against FAT32 limits before it writes anything. Only the first sector of each
 * FAT is written; the rest of each FAT stays as zeroed by the clearing loop.
 */
package com.torbera.filesystems.fs.fat

import com.torbera.blockdevice.BlockDevice
import com.torbera.blockdevice.ChildBlockDevice

import java.io.IOException
import java.util.Calendar
import java.util.Locale

interface LargeFat32Formatter {
    companion object {
         /**
          * Rejects names not starting with "FAT" (case-insensitive), devices under 65536 blocks,
          * and devices whose byte size exceeds 2^41.
          */
         @Throws(FormatException::class)
         private fun checkArguments(fsName: String, partition: BlockDevice) {
            if (!fsName.startsWith("FAT", ignoreCase = true)) {
                throw IllegalArgumentException("Not a FAT filesystem.")
            }
            if (partition.blocks < 1024 * 64) {
                throw FormatException("This drive is too small for FAT32 - there must be at least 64KB")
            }
            if (partition.size > 0x20000000000L) {
                throw FormatException("This drive is too big for FAT32 - max 2TB supported")
            }
        }

         /**
          * Returns a FAT size in sectors, rounded up by adding one to the truncated quotient.
          * Example: 8388608 blocks, 32 reserved, 64 sectors per cluster, 2 FATs, 512-byte sectors
          * gives 8388704 / 8194 = 1023, so 1024.
          */
         private fun getFatSizeSectors(
            diskSize: Long,
            reservedSectorCount: Short,
            sectorsPerCluster: Int,
            numFats: Byte,
            bytesPerSector: Int
        ): Int {
            val numerator = diskSize - reservedSectorCount + 2 * sectorsPerCluster
            val denominator = numFats + sectorsPerCluster * bytesPerSector / 4
            return (numerator / denominator + 1).toInt()
        }

         /**
          * Packs the current date and time into an Int, so each format gets a time-based ID; the
          * high shift can wrap.
          */
         private val volumeId: Int
            get() {
                val now = Calendar.getInstance()
                val year = now[Calendar.YEAR]
                val month = now[Calendar.MONTH]
                val day = now[Calendar.DAY_OF_MONTH]
                val hour = now[Calendar.HOUR_OF_DAY]
                val min = now[Calendar.MINUTE]
                val sec = now[Calendar.SECOND]
                val mills = now[Calendar.MILLISECOND]
                return day + (month shl 8) + mills / 10 + (sec shl 8) + ((year + min + (hour shl 8)) shl 16)
            }

        /**
         * Returns true on success and otherwise throws; a zero clusterSize selects a size from the
         * partition size.
         */
        @Throws(IOException::class)
        suspend fun format(
            partition: BlockDevice,
            clusterSize: Int = 0,
            fsName: String,
            label: String
        ): Boolean {
            var clusterSize = clusterSize
            checkArguments(fsName, partition)
            // Doubles the cluster from 512 bytes up to 32 KiB as the partition grows, for example
            // 32 KiB at 2 GiB or more and 1 KiB from 64 MiB.
            if (clusterSize == 0) {
                clusterSize = if (partition.size >= 0x80000000L) {
                    0x8000
                } else if (partition.size >= 0x40000000) {
                    0x4000
                } else if (partition.size >= 0x20000000) {
                    0x2000
                } else if (partition.size >= 0x10000000) {
                    0x1000
                } else if (partition.size >= 0x8000000) {
                    0x800
                } else if (partition.size >= 0x4000000) {
                    0x400
                } else {
                    512
                }
            }
            val reservedSectorCount: Short = 32
            val numFats: Byte = 2
            val fatType = 32
            val fatSizeSectors = getFatSizeSectors(
                partition.blocks, reservedSectorCount, clusterSize / partition.blockSize,
                numFats, partition.blockSize
            )
            val volumeLabel = label.uppercase(Locale.ROOT)
            val bs = FatBootSector(
                bytesPerSector = partition.blockSize.toShort(),
                sectorsPerCluster = (clusterSize / partition.blockSize).toByte(),
                reservedSectorsCount = reservedSectorCount,
                numOfFats = numFats,
                sectorsPerTrack = 63,
                numOfHeads = 255,
                hiddenSectors = if (partition is ChildBlockDevice) partition.lba.toInt() else 0,
                totalSectors32 = partition.blocks.toInt(),
                fatSize32 = fatSizeSectors,
                backupBootSector = 6,
                bsVolId = volumeId,
                volumeLabel = volumeLabel
            )
            // Continuing the 4 GiB example: 8388608 - 32 - 2048 = 8386528 data sectors, which
            // gives 131039 clusters.
            val dataSectors = (partition.blocks - reservedSectorCount -
                    numFats * fatSizeSectors)
            val dataClusters = dataSectors / (clusterSize / partition.blockSize)
            if (dataClusters > 0x0FFFFFFF) {
                throw FormatException(
                    "This drive has more than 2^28 clusters, try to specify a larger cluster size or use the default"
                )
            }
            // Below 65536 clusters the volume would not count as FAT32, so a smaller cluster size
            // is suggested.
            if (dataClusters < 65536) {
                throw FormatException(
                    "FAT32 must have at least 65536 clusters, try to specify a smaller cluster size or use the default"
                )
            }
            // Uses four bytes per FAT entry; in the example 131039 * 4 = 524156 bytes, which
            // rounds up to 1024 sectors, so it fits the computed FAT size.
            val fatNeeded = (dataClusters * ((fatType + 7) / 8))
            val fatSizeNeeded = (fatNeeded + partition.blockSize - 1) / partition.blockSize
            if (fatSizeNeeded > fatSizeSectors) {
                throw FormatException("This drive is too big for large FAT32 format")
            }
            // Subtracts one cluster from the free count and hints the next free cluster as 3,
            // since the first data cluster (cleared below) is treated as used.
            val fsInfo = FatFsInfo(
                freeCount = (dataSectors / bs.sectorsPerCluster - 1).toInt(),
                nxtFree = 3
            )
            val dataAreaStart = reservedSectorCount + numFats * fatSizeSectors
            // A new ByteArray is all zeros, so every chunk write below clears 128 blocks.
            val buffer = ByteArray(partition.blockSize * 128)
            try {
                // Clears the reserved area, both FATs and the first cluster in chunks of 128 blocks, rounding up
                var i = 0
                while (i < dataAreaStart + bs.sectorsPerCluster + 127) {
                    partition.writeBlocks(i.toLong(), buffer)
                    i += 128
                }
            } catch (e: IOException) {
                throw FormatException("Error clearing reserved sectors")
            }
            val bootSectorSec = ByteArray(partition.blockSize)
            bs.writeTo(bootSectorSec)
            // Places the boot signature at offset 510; larger sectors also get it in their last
            // two bytes.
            bootSectorSec[0x1FE] = 0x55.toByte()
            bootSectorSec[0x1FF] = 0xAA.toByte()
            if (partition.blockSize != 512) {
                bootSectorSec[partition.blockSize - 2] = 0x55.toByte()
                bootSectorSec[partition.blockSize - 1] = 0xAA.toByte()
            }
            val fsInfoSec = ByteArray(partition.blockSize)
            fsInfo.writeTo(fsInfoSec)
            var i = 0
            // Writes the primary boot sector and FS info at blocks 0 and 1, and the backup copies
            // at 6 and 7 to match backupBootSector.
            while (i < 2) {
                val base: Int = if (i == 0) 0 else 6
                partition.writeBlocks(base.toLong(), bootSectorSec)
                partition.writeBlocks(base + 1L, fsInfoSec)
                i++
            }
            val fatFirstSec = ByteArray(partition.blockSize)
            val fat = FatFirstSector()
            fat.writeTo(fatFirstSec)

            i = 0
            // Each FAT starts right after the reserved area, offset by i whole FAT lengths.
            while (i < numFats) {
                partition.writeBlocks(
                    i * fatSizeSectors.toLong() + reservedSectorCount,
                    fatFirstSec
                )
                i++
            }
            return true
        }
    }
}
