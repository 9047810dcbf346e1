package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice

// Offset of what may define the exFAT boot record
// It comes after the first 3 bytes
const val EXFAT_MAGIC_OFFSET = 3L

val EXFAT_MAGIC_BYTES = "EXFAT   ".toByteArray(Charsets.US_ASCII)

suspend fun BlockDevice.isExfatFs() = matchData(EXFAT_MAGIC_OFFSET, EXFAT_MAGIC_BYTES)

suspend fun BlockDevice.isExfatBr() = isExfatFs() && isBr()
