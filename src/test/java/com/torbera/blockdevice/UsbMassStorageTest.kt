/*
 * Tests the USB mass storage block device against a stub flash drive backed by an image file in a
 * temporary folder. Each test plugs the stub and finds the drive through the Android USB service
 * under Robolectric. The @After step unplugs it, so no drive carries over to the next test. One
 * test round-trips bytes through the block device and checks them in the image. The other checks
 * that init fails both without permission and once the image is closed.
 */
package com.torbera.blockdevice

import android.hardware.usb.UsbManager
import com.torbera.stubs.UsbFlashDrive
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbMassStorageTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun unplug() = UsbFlashDrive.unplug()

    @Test
    fun scsiBlockDeviceWritesAcrossBlocksIntoTheImageAndReadsBack() = runBlocking<Unit> {
        val image = File(folder.root, "drive.img")
        // The image is 3 * 1024 * 1024 bytes, which is 6144 blocks of 512 bytes, as the next
        // asserts expect.
        UsbFlashDrive.plug(image, 3L * 1024 * 1024)
        val drive = UsbMassStorageDevice.getMassStorageDevices(context).single()
        drive.init()
        val device = drive.blockDevice
        assertEquals(512, device.blockSize)
        assertEquals(6144L, device.blocks)
        assertEquals(image.length(), device.size)
        // Longer than one READ(10) / WRITE(10) part, starting and ending inside a block.
        val data = Random(6).nextBytes(150_000)
        // Offset 1000 lies inside block 1 (bytes 512 to 1023), and the end at 1000 + 150000 =
        // 151000 lies inside block 294, so both a partial first block and a partial last block are
        // written.
        assertEquals(data.size, device.writeData(1000, data))
        val back = ByteArray(data.size)
        device.readData(1000, back)
        assertArrayEquals(data, back)
        assertArrayEquals(data, image.readBytes().copyOfRange(1000, 1000 + data.size))
        // The drive refuses blocks past its end; the next command still works.
        assertFalse(device.readBlocks(6143, ByteArray(1024)))
        assertFalse(device.writeBlocks(6144, ByteArray(512)))
        // Byte 1000 is offset 1000 - 512 = 488 within block 1, so it must equal the first written
        // byte.
        assertEquals(data[0], ByteArray(512).also { device.readBlocks(1, it) }[1000 - 512])
        UsbFlashDrive.unplug()
        // The device object outlives the unplug, but any read on it now surfaces as IOException.
        assertThrows(IOException::class.java) { runBlocking { device.readBlocks(0, ByteArray(512)) } }
    }

    @Test
    fun initFailsWithIllegalStateWhenTheDriveCannotBeOpened() {
        val usbDevice = UsbFlashDrive.plug(File(folder.root, "drive.img"), 1024 * 1024)
        val drive = UsbMassStorageDevice.getMassStorageDevice(context, usbDevice)!!
        // Revoking this package's USB permission makes opening the device fail, and init reports
        // that as IllegalStateException.
        shadowOf(context.getSystemService(UsbManager::class.java)).revokePermission(usbDevice, context.packageName)
        assertThrows(IllegalStateException::class.java) { drive.init() }
        // Permission but a drive that no longer answers.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, true)
        UsbFlashDrive.image!!.close()
        assertThrows(IllegalStateException::class.java) { drive.init() }
    }
}
