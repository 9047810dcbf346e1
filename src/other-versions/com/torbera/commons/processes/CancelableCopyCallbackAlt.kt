/*
 * Reports copy progress to a ProgressDialog or ProgressFragment host on a 0 to 100 scale and gives
 * each update a cancel action. start stores the total byte count and shows 0, update shows the
 * current byte count as a percentage of that total, and complete shows 100; each update is
 * labelled with the text after the last slash of the destination path. Each cancel action sets the
 * shared canceled flag, calls IsoUtils.cancel and cancels fsArgs.fsOps when it is not null. The
 * constructor values are internal, so code in the same module can read them, including the
 * canceled box.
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

class CancelableCopyCallbackAlt(
    @Suppress("MemberVisibilityCanBePrivate", "LocalVariableName") internal val progressDialog: Fragment,
    @Suppress("MemberVisibilityCanBePrivate", "LocalVariableName") internal val progress: String,
    @Suppress("MemberVisibilityCanBePrivate", "LocalVariableName") internal val fsArgs: ProcessManager.FsOpArgs,
    @Suppress("MemberVisibilityCanBePrivate", "LocalVariableName") internal val canceled: Ref.BooleanRef
) : ProgressCallback() {
    /**
     * Written only by start; before that it is 0, and update divides by 1 instead.
     */
    var totalSize = 0L

    override fun complete() {
        // A Fragment of any other type receives nothing.
        when (progressDialog) {
            is ProgressDialog -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 100f,
                progressMaxValue = 100f,
                cancelAction = { cancelAfterCompleteAlt(canceled, fsArgs) }
            )

            is ProgressFragment -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 100f,
                progressMaxValue = 100f,
                cancelAction = { cancelOnCompleteAlt(canceled, fsArgs) }
            )
        }
    }

    override fun start(totalSize: Long) {
        // The parameter shares the property's name, so this. is needed; without it the assignment
        // would target the read-only parameter, which Kotlin rejects.
        this.totalSize = totalSize
        when (progressDialog) {
            is ProgressDialog -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 0f,
                progressMaxValue = 100f,
                cancelAction = { cancelAfterStartAlt(canceled, fsArgs) }
            )

            is ProgressFragment -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = 0f,
                progressMaxValue = 100f,
                cancelAction = { cancelOnStartAlt(canceled, fsArgs) }
            )
        }
    }

    override fun update(current: Long) {
        // For current 750 of a total of 3000, 0.25 × 100 formats as "25.00" and parses back to
        // 25.0f; Locale.US keeps the decimal point parseable.
        val percent = String.format(
            Locale.US,
            "%.02f",
            100 * (current.toFloat() / max(1L, totalSize))
        )
        when (progressDialog) {
            is ProgressDialog -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = percent.toFloat(),
                progressMaxValue = 100f,
                cancelAction = { cancelAfterUpdateAlt(canceled, fsArgs) }
            )

            is ProgressFragment -> progressDialog.update(
                progress = progress,
                file = fsArgs.dstPath?.substringAfterLast("/"),
                progressValue = percent.toFloat(),
                progressMaxValue = 100f,
                cancelAction = { cancelOnUpdateAlt(canceled, fsArgs) }
            )
        }
    }

    /**
     * All six helpers run the same three steps; setting the flag first means it is already true if
     * IsoUtils.cancel or fsOps.cancel throws.
     */
    companion object {
        private fun cancelAfterCompleteAlt(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            // Skipped when fsOps is null.
            args.fsOps?.cancel()
        }

        private fun cancelOnCompleteAlt(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelAfterUpdateAlt(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelOnUpdateAlt(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelAfterStartAlt(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }

        private fun cancelOnStartAlt(ref: Ref.BooleanRef, args: ProcessManager.FsOpArgs) {
            ref.element = true
            IsoUtils.cancel()
            args.fsOps?.cancel()
        }
    }
}
