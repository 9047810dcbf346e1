package com.torbera.blockdevice

import java.io.IOException
import kotlin.math.min

/**
 * Byte-addressed access on the blocks of a device: the partial blocks at both ends are read (and,
 * for a write, written back with the new bytes), the whole blocks between them go straight
 * through the caller's buffer.
 */
internal abstract class BlockRangeAction(
    protected val device: BlockDevice,
    protected val dataOffset: Long,
    protected val buffer: ByteArray,
    protected val offset: Int,
    protected val length: Int
) {
    protected val blockSize = device.blockSize

    /** Visits the range block by block: (block, position in block, position in buffer, count). */
    protected suspend fun forEachPart(part: suspend (block: Long, inBlock: Int, inBuffer: Int, count: Int) -> Unit) {
        // Checked before any block is touched, so a bad range fails without a partial read or
        // write.
        if (dataOffset < 0 || offset < 0 || length < 0 || offset + length > buffer.size) {
            throw IOException("Range out of bounds")
        }
        var position = dataOffset
        var bufferPosition = offset
        var left = length
        while (left > 0) {
            val inBlock = (position % blockSize).toInt()
            // An aligned run of whole blocks goes as one part, and anything else stops at the
            // block's end. With blockSize 512, dataOffset 1000 and length 2000, the parts are
            // block 1 (inBlock 488, 24 bytes), blocks 2 to 4 (1536 bytes) and block 5 (440 bytes).
            val count = if (inBlock == 0 && left >= blockSize) left / blockSize * blockSize
                else min(blockSize - inBlock, left)
            part(position / blockSize, inBlock, bufferPosition, count)
            position += count
            bufferPosition += count
            left -= count
        }
    }

    /**
     * A fresh block-sized array; a false from the device becomes an IOException.
     */
    protected suspend fun readBlock(block: Long): ByteArray {
        val bytes = ByteArray(blockSize)
        if (!device.readBlocks(block, bytes, 0, blockSize)) throw IOException("Can not read block $block")
        return bytes
    }
}

/** Whether length bytes from block blockOffset lie within the device's blocks. */
internal fun BlockDevice.fits(blockOffset: Long, length: Int): Boolean =
    blockOffset >= 0 && blockOffset + (length + blockSize - 1) / blockSize <= blocks

/**
 * Takes length before offset, the other way round from the base constructor.
 */
internal class ReadDataAction(device: BlockDevice, dataOffset: Long, buffer: ByteArray, length: Int, offset: Int) :
    BlockRangeAction(device, dataOffset, buffer, offset, length) {
    suspend fun execute(): Int {
        forEachPart { block, inBlock, inBuffer, count ->
            if (inBlock == 0 && count % blockSize == 0) {
                // Whole blocks are read straight into the caller's buffer, with no copy.
                if (!device.readBlocks(block, buffer, inBuffer, count)) throw IOException("Can not read block $block")
            } else {
                // A partial block is read whole and only its count bytes are copied out.
                readBlock(block).copyInto(buffer, inBuffer, inBlock, inBlock + count)
            }
        }
        // Every part either succeeded or threw, so the whole length was read.
        return length
    }
}

internal class ReadDataForJavaAction(
    private val device: BlockDevice, private val dataOffset: Long, private val buffer: ByteArray,
    private val offset: Int, private val length: Int
) {
    suspend fun execute(): Int = device.readData(dataOffset, buffer, offset, length)
}

/**
 * fillZeros: the bytes of a partial block that the write does not cover become zeros instead of
 * being read from the device first.
 */
internal class WriteDataAction(
    device: BlockDevice, dataOffset: Long, buffer: ByteArray, length: Int, offset: Int,
    private val fillZeros: Boolean
) : BlockRangeAction(device, dataOffset, buffer, offset, length) {
    suspend fun execute(): Int {
        forEachPart { block, inBlock, inBuffer, count ->
            if (inBlock == 0 && count % blockSize == 0) {
                if (!device.writeBlocks(block, buffer, inBuffer, count)) throw IOException("Can not write block $block")
            } else {
                // Reading first keeps the bytes of the block that lie outside the write.
                val bytes = if (fillZeros) ByteArray(blockSize) else readBlock(block)
                buffer.copyInto(bytes, inBlock, inBuffer, inBuffer + count)
                // A partial block is always written back whole.
                if (!device.writeBlocks(block, bytes, 0, blockSize)) throw IOException("Can not write block $block")
            }
        }
        return length
    }
}

internal class WriteDataForJavaAction(
    private val device: BlockDevice, private val dataOffset: Long, private val buffer: ByteArray,
    private val offset: Int, private val length: Int, private val fillZeros: Boolean
) {
    suspend fun execute(): Int = device.writeData(dataOffset, buffer, offset, length, fillZeros)
}

internal class MatchDataAction(
    private val device: BlockDevice, private val dataOffset: Long, private val buffer: ByteArray,
    private val length: Int, private val offset: Int
) {
    suspend fun execute(): Boolean {
        val bytes = ByteArray(length)
        // readData's count is not checked; the bytes read are compared as they are.
        device.readData(dataOffset, bytes, 0, length)
        // copyOfRange throws when offset + length runs past the buffer.
        return bytes.contentEquals(buffer.copyOfRange(offset, offset + length))
    }
}
