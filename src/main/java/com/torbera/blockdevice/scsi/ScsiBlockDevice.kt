package com.torbera.blockdevice.scsi

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.torbera.blockdevice.BlockDevice
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Written little-endian into each command block wrapper. A status wrapper whose signature is not
 * CSW_SIGNATURE throws.
 */
private const val CBW_SIGNATURE = 0x43425355
private const val CSW_SIGNATURE = 0x53425355
private const val TEST_UNIT_READY: Byte = 0x00
private const val REQUEST_SENSE: Byte = 0x03
private const val INQUIRY: Byte = 0x12
private const val READ_CAPACITY_10: Byte = 0x25
private const val READ_CAPACITY_16: Byte = 0x9E.toByte()
private const val READ_10: Byte = 0x28
private const val WRITE_10: Byte = 0x2A
private const val READ_16: Byte = 0x88.toByte()
private const val WRITE_16: Byte = 0x8A.toByte()
private const val TRANSFER_TIMEOUT = 5_000
/**
 * The byte cap per READ or WRITE command: 128 blocks of 512 bytes, or 16 blocks of 4096.
 */
private const val MAX_TRANSFER_BYTES = 64 * 1024

/**
 * Block device of a USB mass-storage drive: SCSI commands over bulk-only transport (a command
 * block wrapper out, the data in or out, a command status wrapper in) on the drive's bulk
 * endpoints. init() asks INQUIRY, waits for TEST UNIT READY and reads blockSize and blocks with
 * READ CAPACITY(10), or (16) on a drive past 2^32 blocks, which is then read and written with the
 * 16-byte commands; a command the drive fails is followed by REQUEST SENSE and gives false.
 */
class ScsiBlockDevice(
    private val deviceConnection: UsbDeviceConnection,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint,
    private val lun: Int = 0
) : BlockDevice {

    override var blockSize: Int = 0
        private set
    override var blocks: Long = 0
        private set
    override val fd: Int
        get() = deviceConnection.fileDescriptor

    /**
     * Raised for each command; the status wrapper must echo it.
     */
    private var tag = 0

    /** Sense key of the last failed command, 0 when it gave none. */
    private var senseKey = 0

    @Throws(IOException::class)
    override suspend fun init() {
        withContext(Dispatchers.IO) {
            // Byte 4 is the allocation length, 36 bytes.
            if (!execute(command(INQUIRY, 6).also { it[4] = 36 }, ByteArray(36), 0, 36, true)) throw IOException("INQUIRY failed")
            // A drive just plugged in may first report a unit attention or that it is becoming ready.
            var tries = 0
            // Five tries 100 ms apart: about 400 ms of waiting before the fifth failure throws.
            while (!execute(command(TEST_UNIT_READY, 6), null, 0, 0, false)) {
                if (++tries == 5) throw IOException("Unit not ready, sense key $senseKey")
                delay(100)
            }
            val capacity = ByteArray(8)
            if (!execute(command(READ_CAPACITY_10, 10), capacity, 0, 8, true)) throw IOException("READ CAPACITY failed")
            val answer = ByteBuffer.wrap(capacity)
            // The answer is the last block number, big-endian and unsigned. With 0x00FFFFFF it
            // gives 16777216 blocks.
            blocks = (answer.getInt(0).toLong() and 0xffffffffL) + 1
            blockSize = answer.getInt(4)
            // Only a last block of 0xFFFFFFFF gets past this; the drive then needs the 16-byte
            // answer.
            if (blocks > 0xffffffffL) {
                val capacity16 = ByteArray(32)
                // Byte 1 is the service action, and bytes 10 to 13 are the allocation length.
                val cdb = command(READ_CAPACITY_16, 16).also { it[1] = 0x10 }
                ByteBuffer.wrap(cdb).putInt(10, capacity16.size)
                if (!execute(cdb, capacity16, 0, capacity16.size, true)) throw IOException("READ CAPACITY(16) failed")
                // An 8-byte last block number, then a 4-byte block length at byte 8.
                blocks = ByteBuffer.wrap(capacity16).getLong(0) + 1
                blockSize = ByteBuffer.wrap(capacity16).getInt(8)
            }
        }
    }

    @Throws(IOException::class)
    override suspend fun readBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean =
        transferBlocks(READ_10, blockOffset, buffer, offset, length, true)

    @Throws(IOException::class)
    override suspend fun writeBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean =
        transferBlocks(WRITE_10, blockOffset, buffer, offset, length, false)

    /** READ(10) / WRITE(10), or (16), in parts of at most MAX_TRANSFER_BYTES. */
    private suspend fun transferBlocks(opCode: Byte, blockOffset: Long, buffer: ByteArray, offset: Int, length: Int, dataIn: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            var done = 0
            while (done < length) {
                // Always whole blocks: with blockSize 512 this is at most 65536 bytes, or 128
                // blocks.
                val count = min(length - done, MAX_TRANSFER_BYTES / blockSize * blockSize)
                val cdb = if (blocks > 0xffffffffL) {
                    command(if (opCode == READ_10) READ_16 else WRITE_16, 16).also {
                        // 16-byte form: an 8-byte block number at byte 2 and a 4-byte block count
                        // at byte 10.
                        ByteBuffer.wrap(it).putLong(2, blockOffset + done / blockSize).putInt(10, count / blockSize)
                    }
                } else command(opCode, 10).also {
                    // 10-byte form: a 4-byte block number at byte 2 and a 2-byte block count at
                    // byte 7. 128 blocks fits in a short.
                    ByteBuffer.wrap(it).putInt(2, (blockOffset + done / blockSize).toInt()).putShort(7, (count / blockSize).toShort())
                }
                // Parts already sent stay transferred when a later part fails.
                if (!execute(cdb, buffer, offset + done, count, dataIn)) return@withContext false
                done += count
            }
            true
        }
    }

    private fun command(opCode: Byte, length: Int) = ByteArray(length).also { it[0] = opCode }

    /**
     * One command with its data phase; false when the drive reports it failed, after REQUEST SENSE
     * has fetched (and cleared) the reason.
     */
    private fun execute(cdb: ByteArray, buffer: ByteArray?, offset: Int, length: Int, dataIn: Boolean): Boolean {
        // Keeps one command, its data and its REQUEST SENSE from mixing with another caller's
        // transfers and tag.
        synchronized(this) {
            if (transact(cdb, buffer, offset, length, dataIn) == 0) return true
            val sense = ByteArray(18)
            // The sense key is the low four bits of byte 2; it is 0 when REQUEST SENSE itself
            // fails.
            senseKey = if (transact(command(REQUEST_SENSE, 6).also { it[4] = 18 }, sense, 0, 18, true) == 0) sense[2].toInt() and 0x0f else 0
            return false
        }
    }

    /** Returns the status of the command status wrapper: 0 passed, 1 failed. */
    private fun transact(cdb: ByteArray, buffer: ByteArray?, offset: Int, length: Int, dataIn: Boolean): Int {
        // 31 bytes: signature, tag, data length, direction flag (0x80 for in), LUN, CDB length,
        // CDB. The rest stays zero.
        val cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(CBW_SIGNATURE).putInt(++tag).putInt(length)
            .put(if (dataIn) 0x80.toByte() else 0).put(lun.toByte()).put(cdb.size.toByte()).put(cdb)
        bulk(outEndpoint, cbw.array(), 0, cbw.capacity())
        // buffer must be non-null whenever length > 0.
        if (length > 0) bulk(if (dataIn) inEndpoint else outEndpoint, buffer!!, offset, length)
        val csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
        bulk(inEndpoint, csw.array(), 0, csw.capacity())
        if (csw.getInt(0) != CSW_SIGNATURE || csw.getInt(4) != tag) throw IOException("Invalid command status wrapper")
        val status = csw.get(12).toInt()
        // A status of 2 or more throws instead of being returned.
        if (status > 1) throw IOException("Phase error")
        return status
    }

    private fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int) {
        var done = 0
        while (done < length) {
            // A transfer may move fewer bytes than asked, so it loops. Zero or an error fails the
            // whole command, with a 5 s timeout on each call.
            val count = deviceConnection.bulkTransfer(endpoint, buffer, offset + done, length - done, TRANSFER_TIMEOUT)
            if (count <= 0) throw IOException("USB bulk transfer failed")
            done += count
        }
    }
}
