/*
 * Tests the USB drive as the app sees it, built from three parts. Usb tracks the plugged drive,
 * Transactor gives byte access to a block device, and the Manager operations install, update and
 * clean the boot loader. Each test plugs an 80 MiB image through the UsbFlashDrive stub and waits
 * in settle until Usb.usbAvailable matches. @After unplugs and waits for false, so Usb holds no
 * device between tests. bootLoaderPackage copies the ventoy asset folder into a temporary
 * directory, which install and update read as their package path.
 */
package com.torbera.commons

import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.ChildBlockDevice
import com.torbera.blockdevice.TestFilesProvider
import com.torbera.filesystems.Manager
import com.torbera.filesystems.Transactor
import com.torbera.filesystems.exfat.ExfatOp
import com.torbera.filesystems.fs.OpResult
import com.torbera.filesystems.mssys.isExfatFs
import com.torbera.filesystems.pt.GuidPartitionTable
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.stubs.UsbFlashDrive
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbDriveTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private val manager = Manager.getInstance()
    /**
     * 80 MiB is 163840 blocks of 512 bytes.
     */
    private val size = 80L * 1024 * 1024

    /** Delivers the broadcasts and waits until Usb has posted the state. */
    private fun settle(available: Boolean) {
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all, then fails through the
        // assert, which shows the last value.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (Usb.usbAvailable.value == available) return
            Thread.sleep(10)
        }
        assertEquals(available, Usb.usbAvailable.value)
    }

    private fun plug(): Transactor {
        UsbFlashDrive.plug(File(folder.root, "drive.img"), size)
        settle(true)
        // The transactor covers the whole drive.
        return Transactor(Usb.massStorageDevice!!, Usb.blockDevice!!)
    }

    /** The boot-loader package copied out of the assets, as the app's jobs do. */
    private fun bootLoaderPackage(): String {
        val target = folder.newFolder("package")
        for (name in application.assets.list("ventoy")!!) {
            application.assets.open("ventoy/$name").use { input -> File(target, name).outputStream().use { input.copyTo(it) } }
        }
        return target.path
    }

    @After
    fun unplug() {
        UsbFlashDrive.unplug()
        settle(false)
    }

    @Test
    fun pluggingTheDriveMakesItAvailableUnpluggingDoesNot() {
        plug()
        assertEquals(size, Usb.deviceSize)
        // a blank drive is available for the boot loader, without a file system
        assertNull(Usb.fsOps)
        assertNull(Usb.ventoyVersion)
        UsbFlashDrive.unplug()
        settle(false)
        assertEquals(0L, Usb.deviceSize)
        assertNull(Usb.blockDevice)
    }

    @Test
    fun eachTransactorKeepsItsOwnCursorAndSemaphore() {
        val transactor = plug()
        // A second transactor over a child device that starts at block 2048 and spans 2048 blocks
        // of the same drive.
        val other = Transactor(Usb.massStorageDevice!!, ChildBlockDevice(Usb.blockDevice!!, 2048, 2048))
        val bytes = ByteArray(512) { 7 }
        // Whence 2 counts from the end, 1 from the current position and 0 from the start, and each
        // seek returns the new position: here 83886080, then 83886080 - 512.
        assertEquals(size, transactor.seek(0, 2))
        assertEquals(size - 512, transactor.seek(-512, 2))
        transactor.seek(1024, 0)
        // positional calls and the other device leave this cursor where it is
        assertEquals(512L, transactor.pwrite(bytes, 512, 4096))
        assertEquals(512L, transactor.pread(bytes, 512, 8192))
        assertEquals(512L, other.read(bytes, 512))
        assertEquals(1024L, transactor.seek(0, 1))
        // A fresh semaphore has one permit: the first tryAcquire succeeds and the second fails.
        assertTrue(transactor.semaphore.tryAcquire())
        assertFalse(transactor.semaphore.tryAcquire())
    }

    @Test
    fun installLaysOutTheBootLoaderCleanRemovesIt() = runBlocking {
        val transactor = plug()
        val device = Usb.blockDevice!!
        val path = bootLoaderPackage()
        val version = File(path, "version").readText().trim()
        assertNull(manager.getVentoyVersion(transactor))
        // Updating a drive with nothing installed gives -2.
        assertEquals(-2, manager.updateVentoy(transactor, path, 65536, size, false))
        // A package path that does not exist gives -1.
        assertEquals(-1, manager.installVentoy(transactor, folder.root.path + "/none", 0, "Ventoy", false, false, false, size))
        // A 32 MiB target is too small for an install and gives -2.
        assertEquals(-2, manager.installVentoy(transactor, path, 0, "Ventoy", false, false, false, 32L * 1024 * 1024))

        // MBR, 8 MiB reserved at the end
        val reserved = 8L * 1024 * 1024
        // Partition style 0 gives an MBR here, and 1 gives a GPT further down.
        assertEquals(0, manager.installVentoy(transactor, path, 0, "Ventoy", true, true, false, size - reserved))
        val (data, efi) = MbrPartitionTable.read(device)!!.entries
        assertEquals(2048L, data.lba)
        assertTrue(data.active)
        assertEquals(data.lba + data.blocks, efi.lba)
        assertEquals(MbrPartitionTable.Entry.Type.EFI_FAT, efi.partitionType)
        // (83886080 - 8388608) / 512 = 147456 usable blocks, and the 65536-block EFI partition
        // ends exactly there.
        assertEquals((size - reserved) / 512, efi.lba + efi.blocks)
        assertEquals(65536L, efi.blocks)
        // boot.img sits at byte 0, and core.img follows at block 1.
        assertTrue(device.matchData(0, File(path, "boot.img").readBytes()))
        assertTrue(device.matchData(512, File(path, "core.img").readBytes()))
        assertTrue(device.matchData(efi.lba * 512, File(path, "ventoy.disk.img").readBytes()))
        assertEquals(version, manager.getVentoyVersion(transactor))
        assertTrue(manager.isSecureBoot(transactor))

        // GPT: partition 2 ends before the backup table at the drive's end
        assertEquals(0, manager.installVentoy(transactor, path, 1, "Ventoy", false, false, false, size))
        val (gptData, gptEfi) = GuidPartitionTable.read(device)!!.entries
        assertEquals(GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION, gptData.type)
        assertEquals(GuidPartitionTable.Entry.Type.EFI_SYSTEM_PARTITION, gptEfi.type)
        assertEquals(2048L, gptData.lba)
        assertEquals(gptData.lastLba + 1, gptEfi.lba)
        // The backup GPT fills the last 33 blocks (32 entry blocks plus the header), so partition
        // 2 must end before block 163840 - 33 = 163807.
        assertTrue(gptEfi.lastLba < size / 512 - 33)
        // With GPT, core.img starts at block 34, after the protective MBR, the header and 32 entry
        // blocks.
        assertTrue(device.matchData(34L * 512, File(path, "core.img").readBytes()))
        assertFalse(manager.isSecureBoot(transactor))
        Usb.readDrive(application)
        assertTrue(Usb.fsOps is ExfatOp)
        assertEquals(version, Usb.ventoyVersion)

        // Cleaning empties the MBR entries and removes the version, so a later update again gives
        // -2.
        assertEquals(0, manager.cleanVentoy(transactor, 0))
        assertTrue(MbrPartitionTable.read(device)!!.entries.isEmpty())
        assertNull(manager.getVentoyVersion(transactor))
        assertEquals(-2, manager.updateVentoy(transactor, path, 65536, size, true))
        Usb.readDrive(application)
        assertNull(Usb.fsOps)
        // The drive stays available even with no file system on it.
        assertEquals(true, Usb.usbAvailable.value)
    }

    @Test
    fun exfatFilesOnTheInstalledDriveOutliveAnUpdate() = runBlocking {
        val transactor = plug()
        val path = bootLoaderPackage()
        assertEquals(0, manager.installVentoy(transactor, path, 0, "Ventoy", false, false, false, size))
        val data = MbrPartitionTable.read(transactor.blockDevice)!!.entries[0]
        // The install formats partition 1 as exFAT.
        assertTrue(ChildBlockDevice(transactor.blockDevice, data.lba, data.blocks).isExfatFs())
        Usb.readDrive(application)
        val fs = Usb.fsOps!!
        assertEquals(data.blocks * 512, fs.getVolumeSize())
        val free = fs.getAvailableSpace()
        assertTrue(fs.listFiles("/").value!!.isEmpty())

        // the copy job's path: a picked document into a new file, missing folders made on the way
        val source = File(folder.root, "picked.iso").apply { writeBytes(ByteArray(70000) { (it * 31).toByte() }) }
        val document = DocumentFile.fromSingleUri(application, TestFilesProvider.uriOf(source))!!
        assertEquals(OpResult.SUCCESS, fs.createDir("/iso/linux").result)
        assertEquals(OpResult.SUCCESS, fs.copyDocumentFileToFile(document, null, application, "/iso/a.iso").result)
        // exFAT names compare without case, so the upper-case path hits the existing file.
        assertEquals(OpResult.ERROR_EXIST, fs.copyDocumentFileToFile(document, null, application, "/ISO/A.ISO").result)
        // createFile also makes the missing folders /deep and /deep/new.
        assertEquals(OpResult.SUCCESS, fs.createFile("/deep/new/b.txt", 0).result)
        val listed = fs.listFiles("/iso").value!!.associateBy { it.name }
        assertEquals(setOf("a.iso", "linux"), listed.keys)
        assertTrue(listed.getValue("linux").isDir)
        assertEquals(70000L, listed.getValue("a.iso").size)
        assertEquals("/iso/a.iso", listed.getValue("a.iso").path)
        // 18 clusters of 4 KiB for the file, one for each of the four folders
        assertEquals(free - 22 * 4096, fs.getAvailableSpace())

        // the update rewrites the boot loader and keeps partition 1
        assertEquals(0, manager.updateVentoy(transactor, path, 65536, size, true))
        assertTrue(manager.isSecureBoot(transactor))
        Usb.readDrive(application)
        val again = Usb.fsOps!!
        assertEquals(70000L, again.openFile("/iso/a.iso").value!!.size)
        // openFile on a folder fails.
        assertEquals(OpResult.FAILED, again.openFile("/iso/linux").result)
        // Deleting /iso also removes a.iso and linux inside it, so only deep is left at the root.
        assertEquals(OpResult.SUCCESS, again.delete("/iso").result)
        assertEquals(OpResult.SUCCESS, again.delete("/deep/new/b.txt").result)
        assertEquals(listOf("deep"), again.listFiles("/").value!!.map { it.name })
        // Two clusters stay in use, for the folders deep and new; b.txt was empty.
        assertEquals(free - 2 * 4096, again.getAvailableSpace())
        // A path without a leading slash lists the same folder.
        assertArrayEquals(arrayOf("new"), again.listFiles("deep").value!!.map { it.name }.toTypedArray())
    }
}
