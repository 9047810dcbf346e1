/*
 * Queues background work (file copy, download, and Ventoy clean, install or update) by staging
 * each request's parameters in a shared field and then submitting a job to
 * QueuesManager.jobIOQueue. The job constructors receive only the application, a title for Ventoy,
 * and the finish callback, so the parameters travel through the volatile fields, which every
 * launch function writes before it submits. Each kind has a single field, so a second launch of
 * the same kind replaces the staged arguments of the first. Each Args subclass reports through
 * cancelOnUsbDetached whether its target device is a ScsiBlockDevice.
 */
package com.torbera.commons.processes

import android.app.Application
import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.BlockDevice
import com.torbera.blockdevice.scsi.ScsiBlockDevice
import com.torbera.commons.ProgressFragment
import com.torbera.commons.QueuesManager
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpCallback

object ProcessManager {

    /**
     * Common contract for staged arguments: the progress fragment to report into, and whether the
     * operation depends on an attached USB SCSI device.
     */
    abstract class Args {
        abstract val cancelOnUsbDetached: Boolean
        abstract var progressFragment: ProgressFragment?
    }

    /**
     * Arguments for a Ventoy run; the defaults (MBR, no secure boot, no reserved bytes, 4K
     * alignment, format on) apply to any field a launch function leaves unset, as
     * launchVentoyClean does for all but three of them.
     */
    class VentoyArgs : Args() {
        var blockDevice: BlockDevice? = null
        var isGPT: Boolean = false
        var isSecureBoot: Boolean = false
        override var progressFragment: ProgressFragment? = null
        var reserveBytes: Long = 0L
        var align4k: Boolean = true
        var format: Boolean = true
        /**
         * True only when blockDevice is a ScsiBlockDevice; a null device gives false.
         */
        override val cancelOnUsbDetached: Boolean get() = blockDevice is ScsiBlockDevice
    }

    class DownloadArgs : Args() {
        var fsOp: FsOps? = null
        var url: String? = null
        var filePath: String? = null
        var fileLength: Long? = null
        override var progressFragment: ProgressFragment? = null
        /**
         * With fsOp null the safe call yields null, the type check fails, and the result is false.
         */
        override val cancelOnUsbDetached: Boolean get() = fsOp?.mainBlockDevice is ScsiBlockDevice
    }

    class FormatArgs : Args() {
        var blockDevice: BlockDevice? = null
        var fileSystemType: FsOps.FileSystemType? = null
        var label: String? = null
        var hasPartitionTable: Boolean? = null
        var isGPT: Boolean? = null
        override var progressFragment: ProgressFragment? = null
        override val cancelOnUsbDetached: Boolean get() = blockDevice is ScsiBlockDevice
    }

    class FsOpArgs : Args() {
        var fsOps: FsOps? = null
        var documentFile: DocumentFile? = null
        var srcPath: String? = null
        var dstPath: String? = null
        var documentDir: DocumentFile? = null
        override var progressFragment: ProgressFragment? = null
        /**
         * Defaults to true, and launchCopyDocumentFileToFile also maps a null argument to true.
         */
        var isLastFile: Boolean = true
        override val cancelOnUsbDetached: Boolean get() = fsOps?.mainBlockDevice is ScsiBlockDevice
    }

    @Volatile
    var downloadArgs: DownloadArgs? = null
    @Volatile
    var formatArgs: FormatArgs? = null
    @Volatile
    var fsOpArgs: FsOpArgs? = null
    @Volatile
    var ventoyArgs: VentoyArgs? = null

    fun launchCopyDocumentFileToFile(
        application: Application, mFsOp: FsOps,
        mDocumentFile: DocumentFile, mDstPath: String, mIsLastFile: Boolean?,
        mProgressFragment: ProgressFragment? = null,
        onFinish: ((OpCallback<Unit>) -> Unit)?
    ) {
        // A fresh FsOpArgs is filled before submitting because CopyFileJob gets nothing else but
        // the application and callback; the source is the DocumentFile, so srcPath and documentDir
        // are set to null.
        fsOpArgs =
            FsOpArgs().also {
                it.fsOps = mFsOp
                it.documentFile = mDocumentFile
                it.documentDir = null
                it.srcPath = null
                it.dstPath = mDstPath
                it.progressFragment = mProgressFragment
                it.isLastFile = mIsLastFile ?: true
            }
        QueuesManager.jobIOQueue.submit(CopyFileJob(application, onFinish))
    }

    fun launchDownload(
        application: Application, fsOps: FsOps,
        url: String, filePath: String, length: Long,
        mProgressFragment: ProgressFragment? = null,
        onFinish: ((OpCallback<Unit>) -> Unit)?
    ) {
        // Staged before submission for the same reason; fileLength is a nullable Long but is
        // always set on this path.
        downloadArgs =
            DownloadArgs().also {
                it.fsOp = fsOps
                it.url = url
                it.filePath = filePath
                it.fileLength = length
                it.progressFragment = mProgressFragment
            }
        QueuesManager.jobIOQueue.submit(
            DownloadJob(application, onFinish)
        )
    }

    /**
     * Shared submit step for the three Ventoy entry points; the title string is the only parameter
     * that differs among their calls, and each caller sets ventoyArgs before reaching here.
     */
    private fun launchVentoy(
        application: Application, title: String,
        onFinish: ((OpCallback<Unit>) -> Unit)?
    ) {
        QueuesManager.jobIOQueue.submit(VentoyJob(application, title, onFinish))
    }

    fun launchVentoyClean(
        application: Application, mBlockDevice: BlockDevice? = null,
        mProgressFragment: ProgressFragment? = null, mFormat: Boolean = true,
        onFinish: ((OpCallback<Unit>) -> Unit)?
    ) {
        // Sets only device, fragment and format, so isGPT, isSecureBoot, align4k and reserveBytes
        // keep their defaults.
        ventoyArgs =
            VentoyArgs().also {
                it.blockDevice = mBlockDevice
                it.progressFragment = mProgressFragment
                it.format = mFormat
            }
        launchVentoy(
            application, "clean", onFinish
        )
    }

    fun launchVentoyInstall(
        application: Application, mBlockDevice: BlockDevice? = null,
        mProgressFragment: ProgressFragment? = null, mIsGPT: Boolean = false,
        mIsSecureBoot: Boolean = false, mAlign4K: Boolean = true,
        mReserveBytes: Long = 0L,
        onFinish: ((OpCallback<Unit>) -> Unit)?
    ) {
        ventoyArgs =
            VentoyArgs().also {
                it.blockDevice = mBlockDevice
                it.isGPT = mIsGPT
                it.isSecureBoot = mIsSecureBoot
                // Install always formats, unlike update below.
                it.format = true
                it.align4k = mAlign4K
                it.progressFragment = mProgressFragment
                it.reserveBytes = mReserveBytes
            }
        launchVentoy(
            application, "install", onFinish
        )
    }

    fun launchVentoyUpdate(
        application: Application, mBlockDevice: BlockDevice? = null,
        mProgressFragment: ProgressFragment? = null, mIsGPT: Boolean = false,
        mIsSecureBoot: Boolean = false, mAlign4K: Boolean = true,
        mReserveBytes: Long = 0L,
        onFinish: ((OpCallback<Unit>) -> Unit)?
    ) {
        ventoyArgs =
            VentoyArgs().also {
                it.blockDevice = mBlockDevice
                it.isGPT = mIsGPT
                it.isSecureBoot = mIsSecureBoot
                // Update differs from install only in this flag and the title it passes.
                it.format = false
                it.align4k = mAlign4K
                it.progressFragment = mProgressFragment
                it.reserveBytes = mReserveBytes
            }
        launchVentoy(
            application, "update", onFinish
        )
    }

}
