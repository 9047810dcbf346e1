package com.torbera.commons.processes

import android.app.Application
import androidx.fragment.app.Fragment
import com.torbera.commons.MyActivity
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressFragment
import com.torbera.commons.R
import com.torbera.commons.Usb
import com.torbera.filesystems.Manager
import com.torbera.filesystems.Transactor
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.fs.OpResult
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The boot-loader job that VentoyUtils.startLongProcess runs on the IO dispatcher: the package
 * carried in the assets is copied to a folder, then Manager installs (args.format), updates or
 * cleans ("clean") it on args' block device through a Transactor over Usb's mass-storage device.
 * The result goes to ref, then to the finish step. A missing drive throws, which startLongProcess
 * reports as a failure.
 */
class LongProcessJob(
    private val title: String,
    private val application: Application,
    private val ref: Ref.ObjectRef<OpCallback<Unit>>,
    private val args: ProcessManager.VentoyArgs?,
    private val fragment: Fragment,
    private val activity: MyActivity,
    private val originalThreadPriority: Int
) : suspend (CoroutineScope) -> OpCallback<Unit> {

    override suspend fun invoke(scope: CoroutineScope): OpCallback<Unit> {
        // Both drive checks run before anything is shown, so a missing drive never opens a
        // progress screen.
        val blockDevice = args?.blockDevice ?: throw IllegalStateException("no drive")
        val massStorageDevice = Usb.massStorageDevice ?: throw IllegalStateException("no drive")
        val progressTitle = application.getString(
            when (title) {
                "install" -> R.string.installing
                "update" -> R.string.updating
                else -> R.string.cleaning
            }
        )
        // A ProgressFragment is already on screen and only gets its new title; a ProgressDialog is
        // shown here, with the warning, using the title as its tag.
        when (fragment) {
            is ProgressFragment -> fragment.update(title = progressTitle)
            is ProgressDialog -> {
                fragment.update(title = progressTitle, showWarning = true)
                fragment.show(activity.supportFragmentManager, title)
            }
        }
        val transactor = Transactor(massStorageDevice, blockDevice)
        val manager = Manager.getInstance()
        // 1 selects GPT and 0 selects MBR.
        val partStyle = if (args.isGPT) 1 else 0
        // The layout spans the drive less the reserved space, its end on a 4 KiB boundary with align4k
        val diskLength = (blockDevice.size - args.reserveBytes).let { if (args.align4k) it / 4096 * 4096 else it }
        // clean is checked before format, so args.format has no effect on it, and the package is
        // copied only for install and update.
        val result = when {
            title == "clean" -> manager.cleanVentoy(transactor, partStyle)
            args.format -> manager.installVentoy(
                transactor, copyPackage(), partStyle, "Ventoy", args.reserveBytes > 0, args.isSecureBoot, false, diskLength
            )
            else -> manager.updateVentoy(transactor, copyPackage(), EFI_SECTORS, diskLength, args.isSecureBoot)
        }
        // Any result other than 0 is a failure, and its message carries the title and the code.
        ref.element = if (result == 0) OpCallback(OpResult.SUCCESS) else OpCallback(OpResult.FAILED, message = "$title: error $result")
        // The finish step is started here, before the result is returned.
        VentoyUtils.startLongProcessOnFinish(originalThreadPriority, fragment, application, title, ref.element)
        return ref.element
    }

    /** The boot-loader package of the assets (boot.img, core.img, ventoy.disk.img, version) in a folder. */
    private fun copyPackage(): String {
        // mkdirs does nothing when the folder already exists; each file is written over on every
        // run.
        val folder = File(application.cacheDir, "ventoy").apply { mkdirs() }
        // A null listing is treated as empty, and then no files are copied.
        for (name in application.assets.list("ventoy").orEmpty()) {
            application.assets.open("ventoy/$name").use { input ->
                File(folder, name).outputStream().use { input.copyTo(it) }
            }
        }
        return folder.path
    }

    companion object {
        /** Partition 2's size in sectors (32 MiB). */
        private const val EFI_SECTORS = 65536
    }
}
