/*
 * Scans the start of a block device for a known file-system signature and returns the device byte
 * offset where that file system's boot record would begin. findFsOffset reads chunks of up to 1
 * MiB and asks the per-type helpers in a fixed order: FAT12, FAT16, FAT32, exFAT, NTFS, then ext.
 * Each helper finds the first signature with findFirst and subtracts that signature's fixed
 * position inside its record. The first hit wins, and -1 means no match or a failure.
 */
package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice

/**
 * Returns the index where sequence first occurs at or after startFrom, or -1; a mismatching byte
 * is rechecked as the possible start of a new match.
 */
private fun ByteArray.findFirst(
    sequence: ByteArray,
    startFrom: Int = 0
): Int {
    require(sequence.isNotEmpty()) { "non-empty byte sequence is required" }
    require(startFrom >= 0) { "startFrom must be non-negative" }
    var matchStart = startFrom

    var matchOffset = 0

    for (i in startFrom..lastIndex) {
        when (this[i]) {
            sequence[matchOffset] -> {
                if (matchOffset++ == 0) matchStart = i
                if (matchOffset == sequence.size) return matchStart
            }
            // A mismatching byte may itself start the sequence
            else -> if (this[i] == sequence[0]) { matchStart = i; matchOffset = 1 } else matchOffset = 0
        }
    }

    return -1
}

suspend fun BlockDevice.findFsOffset(): Int {

    try {
        var offset: Long = 0
        var counter = 0
        // Max blocks read limit = 5
        var blockDeviceContent: ByteArray
        // At most five chunks are read before the scan gives up.
        while (counter < 5) {
            // Always read max 1MB of data or up to disk size
            val contentRead = if (size > 1024 * 1024 + 1) 1024L * 1024 else size - 1
            blockDeviceContent = ByteArray(contentRead.toInt())

            readData(offset, blockDeviceContent)
            // Helpers return offsets within the chunk, so a hit at 100 in the second chunk maps to
            // 1048576 + 100.
            val chunkStart = offset.toInt()
            offset += contentRead
            val fat12Offset = getFAT12Offset(blockDeviceContent)
            if (fat12Offset >= 0) return chunkStart + fat12Offset
            val fat16Offset = getFAT16Offset(blockDeviceContent)
            if (fat16Offset >= 0) return chunkStart + fat16Offset
            val fat32Offset = getFAT32Offset(blockDeviceContent)
            if (fat32Offset >= 0) return chunkStart + fat32Offset
            val exFatOffset = getEXFATOffset(blockDeviceContent)
            if (exFatOffset >= 0) return chunkStart + exFatOffset
            val ntfsOffset = getNTFSOffset(blockDeviceContent)
            if (ntfsOffset >= 0) return chunkStart + ntfsOffset
            val extOffset = getEXTOffset(blockDeviceContent)
            if (extOffset >= 0) return chunkStart + extOffset
            // The chunk that reaches the device end is the last one scanned
            if (offset >= size - 1) break
            counter++
        }
    } catch (e: Exception) {
        // Any exception from reading or from the helpers ends the scan with -1.
        return -1
    }

    return -1
}

private fun getFAT12Offset(bytes: ByteArray): Int {
    return try {
        // The signature sits 54 bytes into the record, so a hit at 566 gives 512, and a hit before
        // 54 leaves no room for a record and gives -1.
        bytes.findFirst(FAT12_MAGIC_BYTES).let { if (it < 54) -1 else it - 54 }
    } catch (e: Exception) { -1 }
}

private fun getFAT16Offset(bytes: ByteArray): Int {
    return try {
        bytes.findFirst(FAT16_MAGIC_BYTES).let { if (it < 54) -1 else it - 54 }
    } catch (e: Exception) { -1 }
}

private fun getFAT32Offset(bytes: ByteArray): Int {
    return try {
        // FAT32 places its signature 82 bytes into the record.
        bytes.findFirst(FAT32_MAGIC_BYTES).let { if (it < 82) -1 else it - 82 }
    } catch (e: Exception) { -1 }
}

private fun getEXFATOffset(bytes: ByteArray): Int {
    return try {
        bytes.findFirst(EXFAT_MAGIC_BYTES).let { if (it < EXFAT_MAGIC_OFFSET) -1 else it - EXFAT_MAGIC_OFFSET.toInt() }
    } catch (e: Exception) { -1 }
}

private fun getNTFSOffset(bytes: ByteArray): Int {
    return try {
        bytes.findFirst(NTFS_MAGIC_BYTES).let { if (it < NTFS_MAGIC_OFFSET) -1 else it - NTFS_MAGIC_OFFSET.toInt() }
    } catch (e: Exception) { -1 }
}

private fun getEXTOffset(bytes: ByteArray): Int {
    return try {
        bytes.findFirst(byteArrayOf()).let { if (it < 1080) -1 else it - 1080 }
    } catch (e: Exception) { -1 }
}
