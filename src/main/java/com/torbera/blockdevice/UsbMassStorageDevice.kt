package com.torbera.blockdevice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.torbera.blockdevice.scsi.ScsiBlockDevice
import java.io.IOException
import kotlinx.coroutines.runBlocking

/**
 * A USB drive's mass-storage interface (class 8, SCSI subclass 6, bulk-only protocol 0x50) and its
 * bulk endpoints; init() opens the drive through UsbManager, claims the interface and sets up the
 * drive's blockDevice.
 */
class UsbMassStorageDevice private constructor(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice,
    private val usbInterface: UsbInterface,
    private val inEndpoint: UsbEndpoint,
    private val outEndpoint: UsbEndpoint
) {
    private var deviceConnection: UsbDeviceConnection? = null

    /**
     * Set only by a successful init; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var blockDevice: ScsiBlockDevice
        private set

    /**
     * Throws IllegalStateException without permission or when the drive can't be opened, claimed or
     * read; does nothing while the drive is open.
     */
    fun init() {
        // A second init leaves the open connection and claimed interface alone.
        if (deviceConnection != null) return
        check(usbManager.hasPermission(usbDevice)) { "No permission for USB device ${usbDevice.deviceName}" }
        // openDevice gives null when the drive cannot be opened.
        val connection = checkNotNull(usbManager.openDevice(usbDevice)) { "Can not open USB device ${usbDevice.deviceName}" }
        try {
            // force = true detaches a kernel driver that holds the interface.
            check(connection.claimInterface(usbInterface, true)) { "Can not claim the interface of ${usbDevice.deviceName}" }
            val device = ScsiBlockDevice(connection, outEndpoint, inEndpoint)
            runBlocking { device.init() }
            blockDevice = device
        } catch (e: IOException) {
            connection.close()
            throw IllegalStateException("Can not read USB device ${usbDevice.deviceName}", e)
        } catch (e: IllegalStateException) {
            connection.close()
            throw e
        }
        // Stored only after success, so a failed init can be tried again.
        deviceConnection = connection
    }

    fun close() {
        deviceConnection?.apply {
            // The interface is released before the connection closes.
            releaseInterface(usbInterface)
            close()
        }
        deviceConnection = null
    }

    /**
     * The answer comes as an ACTION_USB_PERMISSION broadcast to this app.
     */
    fun requestPermission(context: Context) {
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // The system adds the device and the grant as extras to this intent, so the PendingIntent
        // must be mutable. setPackage keeps the broadcast inside this app.
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, PENDING_INTENT_FLAG_MUTABLE))
    }

    companion object {
        fun getMassStorageDevices(context: Context): List<UsbMassStorageDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Devices with no usable mass-storage interface are dropped.
            return usbManager.deviceList.values.mapNotNull { getMassStorageDevice(context, it) }
        }

        /** Null when the device has no mass-storage interface with bulk IN and OUT endpoints. */
        fun getMassStorageDevice(context: Context, usbDevice: UsbDevice): UsbMassStorageDevice? {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            for (i in 0 until usbDevice.interfaceCount) {
                val usbInterface = usbDevice.getInterface(i)
                if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_MASS_STORAGE ||
                    usbInterface.interfaceSubclass != 6 || usbInterface.interfaceProtocol != 0x50) continue
                val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                // An interface lacking either bulk direction is skipped and the next one is tried.
                val inEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
                val outEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
                return UsbMassStorageDevice(usbManager, usbDevice, usbInterface, inEndpoint, outEndpoint)
            }
            return null
        }
    }
}
