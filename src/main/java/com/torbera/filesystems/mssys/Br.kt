package com.torbera.filesystems.mssys

import com.torbera.blockdevice.BlockDevice

// Offset of the boot record signature 0x55 0xAA, the last 2 bytes of the first 512
const val BR_SIGNATURE_OFFSET = 0x1FEL

/**
 * 0xAA is above Byte's range, so it needs toByte; 0x55 fits as it is.
 */
val BR_SIGNATURE_BYTES = byteArrayOf(0x55, 0xAA.toByte())

suspend fun BlockDevice.isBr() = matchData(BR_SIGNATURE_OFFSET, BR_SIGNATURE_BYTES)

/**
 * True only if both bytes were written.
 */
suspend fun BlockDevice.writeBootMark() = writeData(BR_SIGNATURE_OFFSET, BR_SIGNATURE_BYTES) == BR_SIGNATURE_BYTES.size
