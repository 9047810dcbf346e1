/*
 * Reads and writes a FileBlockDevice's backing file through its RandomAccessFile channel with
 * positional calls, so the channel's own position is never moved. The two private helpers, readAt
 * and writeAt, do all the I/O, and each action class only binds one call's arguments for its
 * execute(). The block actions first check the range with fits and turn the block number into a
 * byte position. The data and whole-buffer actions pass byte positions straight through with no
 * bounds check.
 */
package com.torbera.blockdevice

import java.nio.ByteBuffer

/**
 * File access of a FileBlockDevice: device byte 0 is file byte byteOffset. Reads past the end of
 * the file give zeros; block ranges past the last block are refused.
 */
private fun FileBlockDevice.readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
    val channel = randomAccessFile.channel
    val target = ByteBuffer.wrap(buffer, offset, length)
    while (target.hasRemaining()) {
        // The wrapped buffer's position starts at offset, so target.position() - offset counts the
        // bytes already read, and each retry resumes at the next unread file byte.
        if (channel.read(target, byteOffset + position + target.position() - offset) < 0) {
            // On -1 (end of file) the tail from target.position() to offset + length is zeroed:
            // asking for 100 bytes with 40 left in the file gives 40 file bytes and 60 zeros, and
            // length is still returned.
            buffer.fill(0, target.position(), offset + length)
            break
        }
    }
    return length
}

private fun FileBlockDevice.writeAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
    val channel = randomAccessFile.channel
    val source = ByteBuffer.wrap(buffer, offset, length)
    while (source.hasRemaining()) {
        // Same offset arithmetic as readAt; writing past the file's end grows the file.
        channel.write(source, byteOffset + position + source.position() - offset)
    }
    return length
}

internal class FileReadAction(private val device: FileBlockDevice, private val buffer: ByteArray, private val offset: Long) {
    fun execute(): Int = device.readAt(offset, buffer, 0, buffer.size)
}

internal class FileWriteAction(private val device: FileBlockDevice, private val buffer: ByteArray, private val offset: Long) {
    fun execute(): Int = device.writeAt(offset, buffer, 0, buffer.size)
}

internal class FileReadBlocksAction(
    private val device: FileBlockDevice, private val blockOffset: Long, private val buffer: ByteArray,
    private val offset: Int, private val length: Int
) {
    fun execute(): Boolean {
        if (!device.fits(blockOffset, length)) return false
        // fits rounds length up to whole blocks: with blockSize 512, blockOffset 3 and length 1000
        // it checks blocks 3 and 4, then reads from device byte 1536.
        device.readAt(blockOffset * device.blockSize, buffer, offset, length)
        return true
    }
}

internal class FileWriteBlocksAction(
    private val device: FileBlockDevice, private val blockOffset: Long, private val buffer: ByteArray,
    private val offset: Int, private val length: Int
) {
    fun execute(): Boolean {
        if (!device.fits(blockOffset, length)) return false
        device.writeAt(blockOffset * device.blockSize, buffer, offset, length)
        return true
    }
}

internal class FileReadDataAction(
    private val device: FileBlockDevice, private val dataOffset: Long, private val buffer: ByteArray,
    private val offset: Int, private val length: Int
) {
    fun execute(): Int = device.readAt(dataOffset, buffer, offset, length)
}

internal class FileWriteDataAction(
    private val device: FileBlockDevice, private val dataOffset: Long, private val buffer: ByteArray,
    private val length: Int, private val offset: Int
) {
    /**
     * Takes length before offset, unlike FileReadDataAction, so callers must pass them in that
     * order.
     */
    fun execute(): Int = device.writeAt(dataOffset, buffer, offset, length)
}
