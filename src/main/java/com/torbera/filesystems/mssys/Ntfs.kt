package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.mssys.bytes.BrNtfs

// Offset of what may define the NTFS boot record
// It comes after the first 3 bytes
const val NTFS_MAGIC_OFFSET = 3L

// Empty, so no NTFS signature is defined
val NTFS_MAGIC_BYTES = "".toByteArray(Charsets.US_ASCII)

suspend fun BlockDevice.isNtfsFs() = matchData(NTFS_MAGIC_OFFSET, NTFS_MAGIC_BYTES)

suspend fun BlockDevice.entireNtfsBrMatches(): Boolean {
    // 0x0 - Same first bytes
    if (!matchData(dataOffset = 0, buffer = BrNtfs.BR_NTFS_0x0)) return false

    // 0x54 - Same boot code
    return matchData(dataOffset = 0x54, buffer = BrNtfs.BR_NTFS_0x54)
}

suspend fun BlockDevice.isNtfsBr() = isNtfsFs() && isBr()

suspend fun BlockDevice.writeNtfsBr() {
    writeData(dataOffset = 0, buffer = BrNtfs.BR_NTFS_0x0)
    writeData(dataOffset = 0x54, buffer = BrNtfs.BR_NTFS_0x54)
}
