// Stand-in for a USB flash drive (a device, not here): a Robolectric shadow of UsbDeviceConnection
// that answers mass-storage bulk-only transport on the disk-image file that UsbFlashDrive plugged
// in: command block wrappers on the OUT endpoint, data and command status wrappers on the IN
// endpoint; SCSI INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10) and (16), READ and
// WRITE (10) and (16) on 512-byte blocks. Transfers fail (-1) once the drive is unplugged.
package com.torbera.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Unlike the real UsbDeviceConnection, which passes transfers to an attached device, this shadow
 * serves them from the image file it reads from UsbFlashDrive when it is built. bulkTransfer
 * ignores the timeout: a 31-byte command block on OUT runs command, which stages the data and a
 * 13-byte status, and IN reads drain the data and then the status. claimInterface ignores its
 * interface and force arguments and succeeds only when an image is set. releaseInterface always
 * returns true.
 */
@Implements(UsbDeviceConnection::class)
class ShadowUsbFlashDrive {
    private val image: RandomAccessFile? = UsbFlashDrive.image
    private var dataIn = ByteArray(0)
    private var dataInPosition = 0
    // Bytes of a WRITE(10) still to come; writePosition -1 discards them (a refused write).
    private var writePosition = 0L
    private var writeRemaining = 0
    private var status: ByteBuffer? = null
    private var senseKey = 0
    private var senseCode = 0

    @Implementation
    fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean = image != null

    @Implementation
    fun releaseInterface(usbInterface: UsbInterface): Boolean = true

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val file = image ?: return -1
        return try {
            synchronized(this) {
                if (endpoint.direction == UsbConstants.USB_DIR_IN) read(buffer, offset, length)
                else write(file, buffer, offset, length)
            }
        } catch (e: IOException) {
            -1
        }
    }

    private fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (dataInPosition < dataIn.size) {
            val count = min(length, dataIn.size - dataInPosition)
            dataIn.copyInto(buffer, offset, dataInPosition, dataInPosition + count)
            dataInPosition += count
            return count
        }
        val csw = status ?: return -1
        status = null
        csw.array().copyInto(buffer, offset, 0, min(length, 13))
        return min(length, 13)
    }

    private fun write(file: RandomAccessFile, buffer: ByteArray, offset: Int, length: Int): Int {
        if (writeRemaining > 0) {
            val count = min(length, writeRemaining)
            if (writePosition >= 0) {
                file.seek(writePosition)
                file.write(buffer, offset, count)
                writePosition += count
            }
            writeRemaining -= count
            return count
        }
        val cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN)
        if (length != 31 || cbw.getInt(0) != 0x43425355) return -1
        command(file, cbw.getInt(4), cbw.getInt(8), ByteArray(cbw.get(14).toInt()) { cbw.get(15 + it) })
        return length
    }

    private fun command(file: RandomAccessFile, tag: Int, expected: Int, cdb: ByteArray) {
        val blocks = file.length() / 512
        val command = ByteBuffer.wrap(cdb)
        val dataOut = (cdb[0].toInt() and 0xff) in listOf(0x2A, 0x8A)
        var answer = ByteArray(0)
        var passed = true
        when (cdb[0].toInt() and 0xff) {
            0x12 -> answer = byteArrayOf(0, 0x80.toByte(), 0x04, 0x02, 31, 0, 0, 0) +
                "Stand-inUSB Flash Drive 1.00".toByteArray()
            0x00 -> {}
            0x03 -> {
                answer = ByteArray(18).also { it[0] = 0x70; it[2] = senseKey.toByte(); it[7] = 10; it[12] = senseCode.toByte() }
                senseKey = 0
                senseCode = 0
            }
            0x25 -> answer = ByteBuffer.allocate(8).putInt(min(blocks - 1, 0xffffffffL).toInt()).putInt(512).array()
            0x9E -> answer = ByteBuffer.allocate(32).putLong(blocks - 1).putInt(512).array()
            0x28, 0x2A, 0x88, 0x8A -> {
                val long = cdb.size == 16
                val lba = if (long) command.getLong(2) else command.getInt(2).toLong() and 0xffffffffL
                val count = if (long) command.getInt(10) else command.getShort(7).toInt() and 0xffff
                passed = lba + count <= blocks
                if (!passed) fail(0x05, 0x21)
                if (dataOut) {
                    writePosition = if (passed) lba * 512 else -1
                    writeRemaining = expected
                } else if (passed) {
                    answer = ByteArray(count * 512)
                    file.seek(lba * 512)
                    file.readFully(answer)
                }
            }
            else -> {
                passed = false
                fail(0x05, 0x20)
            }
        }
        // A data-in phase always gives the bytes the host expects (padded), then the status.
        dataIn = if (dataOut) ByteArray(0) else answer.copyOf(expected)
        dataInPosition = 0
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag)
            .putInt(expected - min(expected, if (dataOut && passed) expected else answer.size))
            .put(if (passed) 0 else 1)
    }

    private fun fail(key: Int, code: Int) {
        senseKey = key
        senseCode = code
    }
}
