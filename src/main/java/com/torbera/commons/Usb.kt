package com.torbera.commons

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.torbera.blockdevice.ACTION_USB_PERMISSION
import com.torbera.blockdevice.BlockDevice
import com.torbera.blockdevice.ChildBlockDevice
import com.torbera.blockdevice.UsbMassStorageDevice
import com.torbera.filesystems.Manager
import com.torbera.filesystems.Transactor
import com.torbera.filesystems.exfat.ExfatOp
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpResult
import com.torbera.filesystems.fs.ntfs3g.NtfsOp
import com.torbera.filesystems.mssys.isExfatFs
import com.torbera.filesystems.mssys.isNtfsFs
import com.torbera.filesystems.pt.PartitionTable
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The USB drive: on attach (after the permission answer when it is needed) the drive is opened
 * through its mass-storage device, its table read and partition 1's file system opened (exFAT
 * through ExfatOp, NTFS through NtfsOp); on detach all is closed. usbAvailable is posted true once
 * the drive is open, with or without a file system (fsOps is null then).
 */
object Usb {
    /**
     * Starts false and changes only on the main thread, through post.
     */
    val usbAvailable = MutableLiveData(false)

    @Volatile
    var massStorageDevice: UsbMassStorageDevice? = null
        private set

    /** The drive's size in bytes, 0 without a drive. */
    @Volatile
    var deviceSize = 0L
        private set

    @Volatile
    var fsOps: FsOps? = null
        private set

    /** The boot loader's version on the drive and its secure-boot flag (null / false without it). */
    @Volatile
    var ventoyVersion: String? = null
        private set

    @Volatile
    var isSecureBoot = false
        private set

    val blockDevice: BlockDevice? get() = massStorageDevice?.blockDevice

    // The drive is opened, read and closed on one thread, in the order the broadcasts come
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "Usb").apply { isDaemon = true } }
        .asCoroutineDispatcher()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            val application = context.applicationContext
            // onReceive has to return quickly, so the work moves to the single Usb thread, which
            // keeps the broadcasts in the order they arrived.
            CoroutineScope(dispatcher).launch {
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> readDrive(application)
                    ACTION_USB_PERMISSION ->
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) readDrive(application)
                    UsbManager.ACTION_USB_DEVICE_DETACHED ->
                        if (device == null || device == massStorageDevice?.usbDevice) close()
                }
            }
        }
    }

    /** Listens for the drive from now on and opens one that is attached already. */
    fun register(application: Application) {
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(ACTION_USB_PERMISSION)
        // From Android 13 the exported flag can be given; RECEIVER_NOT_EXPORTED keeps other apps
        // from sending these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
        // A drive plugged in before the app started sends no attach broadcast, so it is read once
        // here.
        CoroutineScope(dispatcher).launch { readDrive(application) }
    }

    /**
     * Opens the attached drive, or reads the open one again (after a boot-loader job): its table,
     * partition 1's file system and the boot loader on it. Without permission it is asked for.
     */
    suspend fun readDrive(context: Context) = withContext(dispatcher) {
        // The open drive is read again; without one, the first mass-storage device found is used,
        // and with none nothing changes.
        val device = massStorageDevice ?: UsbMassStorageDevice.getMassStorageDevices(context).firstOrNull()
            ?: return@withContext
        if (!context.getSystemService(UsbManager::class.java).hasPermission(device.usbDevice)) {
            // The answer comes back as ACTION_USB_PERMISSION, which calls readDrive again.
            device.requestPermission(context)
            return@withContext
        }
        try {
            device.init()
            // The old file system is closed before a new one is opened on the same drive.
            fsOps?.closeFs()
            fsOps = null
            massStorageDevice = device
            deviceSize = device.blockDevice.size
            val transactor = Transactor(device, device.blockDevice)
            ventoyVersion = Manager.getInstance().getVentoyVersion(transactor)
            isSecureBoot = Manager.getInstance().isSecureBoot(transactor)
            fsOps = openFileSystem(transactor)
            post(true)
        } catch (e: Exception) {
            // Any failure leaves no drive: everything is closed and false is posted.
            close()
        }
    }

    private suspend fun openFileSystem(transactor: Transactor): FsOps? {
        // Only the first entry of the first table that reads (in register order) is used; with no
        // table or no entry, fsOps stays null.
        val entry = PartitionTable.read(transactor.blockDevice)?.entries?.firstOrNull() ?: return null
        val partition = ChildBlockDevice(transactor.blockDevice, entry.lba, entry.blocks)
        val fs = when {
            // ExfatOp works on the whole drive through the Transactor and mounts partition 1
            // itself, while NtfsOp is given the partition's child device.
            partition.isExfatFs() -> ExfatOp(transactor)
            partition.isNtfsFs() -> NtfsOp(partition, FsOps.FileSystemType.NTFS)
            else -> return null
        }
        // A file system that fails to open gives null, the same as having no file system.
        return fs.takeIf { it.openFs().result == OpResult.SUCCESS }
    }

    private fun close() {
        fsOps?.closeFs()
        fsOps = null
        // The file system is closed before the device it reads from.
        massStorageDevice?.close()
        massStorageDevice = null
        deviceSize = 0
        ventoyVersion = null
        isSecureBoot = false
        post(false)
    }

    private fun post(available: Boolean) {
        // A posted Runnable rather than postValue, so every value reaches the observers in order
        // and none is merged away.
        Handler(Looper.getMainLooper()).post { usbAvailable.value = available }
    }
}
