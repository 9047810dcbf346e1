/*
 * Turns copy progress events into percent updates on a ProgressDialog or ProgressFragment host,
 * always on a 0 to 100 scale. start records the total byte count and shows 0, update shows a byte
 * count as a percentage of that total, and complete shows 100. Each call labels the update with
 * the text after the last slash of the destination path, or null when dstPath is null. start has
 * to run before update, since update reads the total that start stores.
 */
package com.torbera.commons.processes

import androidx.fragment.app.Fragment
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressFragment
import com.torbera.filesystems.utils.ProgressCallback
import java.util.Locale
import kotlin.math.max

class CopyCallback(
    private val fragment: Fragment,
    private val title: String,
    private val fsArgs: ProcessManager.FsOpArgs
) : ProgressCallback() {
    /**
     * Stays 0 until start runs; update then divides by max(1, 0) = 1, so 300 bytes would show as
     * 30000.
     */
    var totalSize = 0L

    override fun complete() {
        // A host that is neither of these two types gets no update.
        when (fragment) {
            is ProgressDialog -> fragment.update(
                title = title,
                msg = fsArgs.dstPath?.substringAfterLast("/"),
                totalCur = 100f,
                totalMax = 100f
            )

            is ProgressFragment -> fragment.update(
                title = title,
                msg = fsArgs.dstPath?.substringAfterLast("/"),
                totalCur = 100f,
                totalMax = 100f
            )
        }
    }

    override fun start(totalBytes: Long) {
        totalSize = totalBytes
        when (fragment) {
            is ProgressDialog -> fragment.update(
                title = title,
                msg = fsArgs.dstPath?.substringAfterLast("/"),
                totalCur = 0f,
                totalMax = 100f
            )

            is ProgressFragment -> fragment.update(
                title = title,
                msg = fsArgs.dstPath?.substringAfterLast("/"),
                totalCur = 0f,
                totalMax = 100f
            )
        }
    }

    override fun update(newBytes: Long) {
        // For 512 of 2048 bytes, 0.25 × 100 formats as "25.00"; Locale.US keeps the dot as the
        // decimal separator so toFloat can parse the string back.
        val percent =
            String.format(Locale.US, "%.02f", 100 * (newBytes.toFloat() / max(1L, totalSize)))
        when (fragment) {
            is ProgressDialog -> fragment.update(
                title = title,
                msg = fsArgs.dstPath?.substringAfterLast("/"),
                totalCur = percent.toFloat(),
                totalMax = 100f
            )

            is ProgressFragment -> fragment.update(
                title = title,
                msg = fsArgs.dstPath?.substringAfterLast("/"),
                totalCur = percent.toFloat(),
                totalMax = 100f
            )
        }
    }
}
