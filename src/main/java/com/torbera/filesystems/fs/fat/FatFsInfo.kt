package com.torbera.filesystems.fs.fat

import com.torbera.filesystems.utils.DataStructure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * FSInfo sector, written as 4+480+4+4+4+12+4 = 512 bytes. It is meant to sit at the sector given
 * by FatBootSector.fsInfo.
 */
class FatFsInfo(
    var leadSig: Int = 0x41615252,
    var reserved1: ByteArray = ByteArray(480), //This field is reserved. Must set the value to 0x00.
    var strucSig: Int = 0x61417272, //This signature indicates that this is the correct FSInfo structure. The value of this field must be 0x61417272
    var freeCount: Int = -1, //This field records what the operating system thinks is the free space on the drive. Absolute maximum value of 0xFFFFFFFE. If the value of this field is 0xFFFFFFFF, then the free count is unknown and must be computed. If this value has any other value (other than 0xFFFFFFFF), then it can be used by higher level code as a starting point, but must be used as only a hint. This is only a hint, you must verify that it is in fact truly free.
    var nxtFree: Int = -1,
    var reserved2: ByteArray = ByteArray(12), //This field is reserved. Must set the value to 0x00.
    var trailSig: Int = 0xAA550000.toInt() //This trailing signature is for structure validation. The value of this field must be 0xAA550000
) : DataStructure {

    /**
     * Writes every byte of both reserved arrays, so they must keep lengths 480 and 12 to hold the
     * 512-byte layout.
     */
    override fun writeTo(buffer: ByteBuffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(leadSig)
        buffer.put(reserved1)
        buffer.putInt(strucSig)
        buffer.putInt(freeCount)
        buffer.putInt(nxtFree)
        buffer.put(reserved2)
        buffer.putInt(trailSig)
    }
}
