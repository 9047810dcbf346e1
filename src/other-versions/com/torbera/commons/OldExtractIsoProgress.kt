/*
 * Reports progress for one file of an extraction in the same map format as NewExtractIsoProgress,
 * but with totalProgress on the full 0 to 100 scale. Shared LongRef counters carry the running
 * total across files, and each callback throws IOException when IsoUtils.stop is set. update also
 * aborts when Usb.usbAvailable is not true, which is the only use of application.
 */
package com.torbera.commons

import android.app.Application
import com.torbera.filesystems.isofilereader.IsoProgressCallback
import java.io.IOException
import java.util.Locale
import kotlin.jvm.internal.Ref

class OldExtractIsoProgress(
    private val updateISOProgress: (Map<String, Any>) -> Unit,
    private val fileName: String,
    private val totalWritten: Ref.LongRef,
    private val toBeWritten: Long,
    private val application: Application,
    private val currentFileWritten: Ref.LongRef,
    private val currentFileSize: Long
) : IsoProgressCallback() {

    override fun complete() {
        if (IsoUtils.stop)
            throw IOException("canceled")
        // Adds this file's last update count to the shared total; for example, 300 written of 1000
        // gives totalProgress 30.00.
        totalWritten.element += currentFileWritten.element
        updateISOProgress(
            mapOf(
                Pair("fileName", fileName),
                Pair("currentProgress", "100.00"),
                Pair(
                    "totalProgress",
                    String.format(
                        Locale.US,
                        "%.2f",
                        (Math.max(
                            totalWritten.element.toFloat(),
                            0f
                        ) * 100) / (Math.max(toBeWritten, 1L))
                    )
                )
            )
        )
    }

    override fun start(total: Long) {
        if (IsoUtils.stop)
            throw IOException("canceled")
        updateISOProgress(
            mapOf(
                Pair("fileName", fileName),
                Pair("currentProgress", "00.00"),
                Pair(
                    "totalProgress",
                    String.format(
                        Locale.US,
                        "%.2f",
                        (Math.max(
                            totalWritten.element.toFloat(),
                            0f
                        ) * 100) / (Math.max(toBeWritten, 1L))
                    )
                )
            )
        )
    }

    override fun update(current: Long) {
        if (IsoUtils.stop)
            throw IOException("canceled")
        // A null value also aborts, since only true passes; the message comes from the
        // device_removed string resource.
        if (Usb.usbAvailable.value != true)
            throw IOException(application.getString(R.string.device_removed))
        // For example, current 200 of a 400-byte file after 300 of 1000 gives currentProgress
        // 50.00 and totalProgress 50.00; max(..., 1L) avoids dividing by zero for an empty file.
        currentFileWritten.element = current
        updateISOProgress(
            mapOf(
                Pair("fileName", fileName),
                Pair(
                    "currentProgress",
                    String.format(
                        Locale.US,
                        "%.2f",
                        (Math.max(current.toFloat(), 0f) * 100) / (Math.max(currentFileSize, 1L))
                    )
                ),
                Pair(
                    "totalProgress",
                    String.format(
                        Locale.US,
                        "%.2f",
                        (Math.max(
                            totalWritten.element + current.toFloat(),
                            0f
                        ) * 100) / (Math.max(toBeWritten, 1L))
                    )
                )
            )
        )
    }

}
