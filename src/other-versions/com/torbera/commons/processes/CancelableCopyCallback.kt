/*
 * Reports copy progress to a ProgressDialog or ProgressFragment host on a 0 to 100 scale and
 * attaches a cancel action to each update. start stores the total byte count and shows 0, update
 * shows a byte count as a percentage of that total, and complete shows 100; each update is
 * labelled with the text after the last slash of the destination path. Every cancel action,
 * whatever the stage or host type, sets the shared canceled flag, calls IsoUtils.cancel and
 * cancels fsArgs.fsOps when it is not null. The flag is a Ref.BooleanRef, so the code that passed
 * it in sees the change.
 */
package com.torbera.commons.processes

import androidx.fragment.app.Fragment
import com.torbera.commons.IsoUtils
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressFragment
import com.torbera.filesystems.utils.ProgressCallback
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max

class CancelableCopyCallback(
    private val progressDialog: Fragment,
    private val progress: String,
    private val fsArgs: ProcessManager.FsOpArgs,
    private val canceled: Ref.BooleanRef
) : ProgressCallback() {
    /**
     * Stays 0 until start runs; update then divides by max(1, 0) = 1, so 300 bytes would show as
     * 30000.
     */
    var totalSize = 0L

    override fun complete() {
        // A host of any other Fragment type gets neither an update nor a cancel action.
        when (progressDialog) {
            is ProgressDialog -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 100f,
                progressMaxValue = 100f,
                cancelAction = {
                    cancelAfterComplete(
                        canceled,
                        fsArgs
                    )
                }
            )

            is ProgressFragment -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 100f,
                progressMaxValue = 100f,
                cancelAction = { cancelOnComplete(canceled, fsArgs) }
            )
        }
    }

    override fun start(totalBytes: Long) {
        totalSize = totalBytes
        when (progressDialog) {
            is ProgressDialog -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 0f,
                progressMaxValue = 100f,
                cancelAction = {
                    cancelOnStart(
                        canceled,
                        fsArgs
                    )
                }
            )

            is ProgressFragment -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 0f,
                progressMaxValue = 100f,
                cancelAction = {
                    cancelAfterStart(
                        canceled,
                        fsArgs
                    )
                }
            )
        }
    }

    override fun update(newBytes: Long) {
        // For 1024 of 4096 bytes, 0.25 × 100 formats as "25.00"; Locale.US fixes the decimal point
        // so toFloat can parse the string back.
        val percent =
            String.format(Locale.US, "%.02f", 100 * (newBytes.toFloat() / max(1L, totalSize)))
        when (progressDialog) {
            is ProgressDialog -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = percent.toFloat(),
                progressMaxValue = 100f,
                cancelAction = {
                    cancelOnUpdate(
                        canceled,
                        fsArgs
                    )
                }
            )

            is ProgressFragment -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = percent.toFloat(),
                progressMaxValue = 100f,
                cancelAction = { cancelAfterUpdate(canceled, fsArgs) }
            )
        }
    }

    /**
     * Six helpers, one per stage and host type, share the same body; the flag is set before the
     * two cancel calls, so it already reads true if either of them throws.
     */
    companion object {
        private fun cancelAfterComplete(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            // When fsOps is null, only the flag and IsoUtils are cancelled.
            args.fsOps?.cancel()
        }

        private fun cancelOnComplete(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelAfterUpdate(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelOnUpdate(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelAfterStart(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelOnStart(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }
    }
}
