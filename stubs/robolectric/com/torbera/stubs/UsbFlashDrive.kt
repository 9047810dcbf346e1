// Stand-in for plugging a USB flash drive into the phone (a device, not here): a UsbDevice with
// one mass-storage interface (class 8, subclass 6, protocol 0x50) and bulk IN and OUT endpoints,
// added with permission to Robolectric's UsbManager, whose openDevice then hands out connections
// that ShadowUsbFlashDrive serves from the disk-image file; attach and detach are broadcast. One
// drive at a time.
package com.torbera.stubs

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object UsbFlashDrive {
    /** The plugged drive's disk image, null when none is plugged. */
    @Volatile
    var image: RandomAccessFile? = null
        private set
    private var device: UsbDevice? = null

    /** Plugs in a drive on imageFile, first created with size bytes if it is missing. */
    fun plug(imageFile: File, size: Long = 0): UsbDevice {
        if (device != null) unplug()
        if (!imageFile.exists()) RandomAccessFile(imageFile, "rw").use { it.setLength(size) }
        image = RandomAccessFile(imageFile, "rw")
        val usbInterface = UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val configuration = UsbConfiguration(1, "Default", 0x80, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val usbDevice = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in",
            "USB Flash Drive", "1.00", arrayOf(configuration), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "0001" })
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, true)
        device = usbDevice
        application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        return usbDevice
    }

    /** Pulls the drive out: its connections fail from now on. */
    fun unplug() {
        val usbDevice = device ?: return
        image?.close()
        image = null
        device = null
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.getSystemService(UsbManager::class.java)).removeUsbDevice(usbDevice)
        application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }
}
