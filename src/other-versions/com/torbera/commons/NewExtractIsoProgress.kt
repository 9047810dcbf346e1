/*
 * Reports progress for one file of an extraction through updateISOProgress, as maps with fileName,
 * currentProgress and totalProgress formatted as two-decimal percentages with a dot separator.
 * totalWritten is a LongRef shared across files: update stores the file's running count in
 * currentFileWritten, and complete adds it to totalWritten. Each callback first checks
 * IsoUtils.stop and throws IOException to abort. totalProgress is halved, so it reads at most
 * 50.00 when totalWritten reaches toBeWritten.
 */
package com.torbera.commons

import com.torbera.filesystems.isofilereader.IsoProgressCallback
import java.io.IOException
import java.util.Locale
import kotlin.jvm.internal.Ref

class NewExtractIsoProgress(
    private val updateISOProgress: (Map<String, Any>) -> Unit,
    private val fileName: String,
    private val totalWritten: Ref.LongRef,
    private val toBeWritten: Long,
    private val currentFileWritten: Ref.LongRef,
    private val currentFileSize: Long
) : IsoProgressCallback() {

    override fun complete() {
        if (IsoUtils.stop)
            throw IOException("canceled")
        // Folds the count last stored by update into the shared total that later files'
        // percentages start from.
        totalWritten.element += currentFileWritten.element
        // With totalWritten 300 and toBeWritten 1000, the total is 300 * 100 / 1000 * 0.5 = 15.00;
        // max() keeps a zero toBeWritten from dividing by zero.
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
                        ) * 100) / (Math.max(toBeWritten, 1L)) * 0.5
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
                        ) * 100) / (Math.max(toBeWritten, 1L)) * 0.5
                    )
                )
            )
        )
    }

    override fun update(current: Long) {
        if (IsoUtils.stop)
            throw IOException("canceled")
        // Kept so complete can add this file's bytes. For example, current 200 of a 400-byte file
        // with 300 of 1000 already written gives currentProgress 50.00 and totalProgress (300 +
        // 200) * 100 / 1000 * 0.5 = 25.00.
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
                        ) * 100) / (Math.max(toBeWritten, 1L)) * 0.5
                    )
                )
            )
        )
    }

}
