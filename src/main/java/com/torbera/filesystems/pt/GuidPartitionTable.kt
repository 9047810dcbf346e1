package com.torbera.filesystems.pt

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Mixed-endian layout: the first three fields are little-endian and the last eight bytes keep
 * their order. For example, the time-low field 0x00112233 is written as 33 22 11 00.
 */
fun UUID.toByteArray() : ByteArray{
    val uuidBuffer = ByteBuffer.allocate(16)
    uuidBuffer.order(ByteOrder.LITTLE_ENDIAN)
    uuidBuffer.putInt(((this.mostSignificantBits ushr 32) and 0xFFFFFFFFL).toInt())
    uuidBuffer.putShort(((this.mostSignificantBits ushr 16) and 0xFFFFL).toInt().toShort())
    uuidBuffer.putShort((this.mostSignificantBits and 0xFFFFL).toInt().toShort())
    uuidBuffer.order(ByteOrder.BIG_ENDIAN)
    uuidBuffer.putLong(this.leastSignificantBits)
    return uuidBuffer.array()
}
internal fun uuidFromByteArray(byteArray: ByteArray): UUID {
    val uuidBuffer = ByteBuffer.wrap(byteArray)
    uuidBuffer.order(ByteOrder.LITTLE_ENDIAN)
    // Masks stop sign extension when the Int and Short reads are widened, so a negative field does
    // not overwrite the higher bits.
    val mostSigValue = ((uuidBuffer.int.toLong() and 0xFFFFFFFFL) shl 32) or
            ((uuidBuffer.short.toLong() and 0xFFFFL) shl 16) or
            (uuidBuffer.short.toLong() and 0xFFFFL)
    uuidBuffer.order(ByteOrder.BIG_ENDIAN)
    val leastSigValue = uuidBuffer.long
    return UUID(mostSigValue, leastSigValue)
}
