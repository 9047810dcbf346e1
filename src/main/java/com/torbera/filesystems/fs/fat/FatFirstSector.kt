/*
 * Writes three fixed little-endian 32-bit values, 12 bytes, at the buffer's position, leaving the
 * buffer little-endian.
 */
package com.torbera.filesystems.fs.fat

import com.torbera.filesystems.utils.DataStructure
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FatFirstSector : DataStructure {
    override fun writeTo(buffer: ByteBuffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(0x0FFFFFF8)
        buffer.putInt(0x0FFFFFFF)
        buffer.putInt(0x0FFFFFFF)
    }
}
