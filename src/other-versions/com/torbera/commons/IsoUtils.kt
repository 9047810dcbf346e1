/*
 * Moves ISO extraction and related file-system steps onto Dispatchers.IO and holds the
 * process-wide flags that control them. stop is the cancel signal: cancel() sets it, and the
 * extraction progress callbacks read it on each call and throw IOException to end the copy. The
 * public extract functions only switch dispatcher and pass their arguments on, so callers can
 * suspend on them from the main thread.
 */
package com.torbera.commons

import android.app.Application
import com.torbera.filesystems.fs.FsOps
import com.torbera.filesystems.fs.OpCallback
import com.torbera.filesystems.isofilereader.ImageEntry
import com.torbera.filesystems.isofilereader.ImageReport
import com.torbera.filesystems.isofilereader.IsoFileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IsoUtils {

    // Characters replaced with '_' when sanitizing file names
    private val unauthorized =
        charArrayOf('*', '?', '<', '>', ':', '|')

    /**
     * Volatile, so a value written on one thread is seen on the IO threads and by isRunning().
     */
    @JvmField
    @Volatile
    internal var isRunning: Boolean = false

    @JvmField
    @Volatile
    internal var stop : Boolean = false

    private suspend fun dumpFatDir(fatFsOps : FsOps, fsOps: FsOps, report: ImageReport){
        withContext(Dispatchers.IO) {
            dumpFatDirContents(fsOps, fatFsOps, report)
        }
    }

    private suspend fun fixConfigs(fsOps: FsOps, report : ImageReport): MutableMap<ImageEntry, String> {
        return withContext(Dispatchers.IO) {
            fixConfigsContents(fsOps, report)
        }
    }

    /**
     * Replaces each character in unauthorized with '_', one pass per character; for example
     * "a:b?.iso" becomes "a_b_.iso", while slashes are left as they are.
     */
    private fun sanitizeFilename(filename: String): String {
        var sanitizedFilename = filename
        for (char in unauthorized) {
            sanitizedFilename = sanitizedFilename.replace(char, '_')
        }
        return sanitizedFilename
    }

    /**
     * Only raises the flag; the copy stops at its next progress callback, not at once.
     */
    fun cancel(){
        stop = true
    }

    fun isRunning() : Boolean{
        return isRunning
    }

    suspend fun newExtractIsoImage(
        application: Application,
        report : ImageReport,
        isoFileReader: IsoFileReader,
        partitionSize: Long,
        fileSystemType: FsOps.FileSystemType,
        isGPT : Boolean = false,
        extraPartition : Boolean = false,
        extractOnly: Boolean = false,
        updateISOProgress: (Map<String, Any>) -> Unit
    ) : OpCallback<Unit>? {
        return withContext(Dispatchers.IO){
            runNewExtract(application, report, isoFileReader, partitionSize, fileSystemType, isGPT, extraPartition, extractOnly, updateISOProgress)
        }
    }

    suspend fun oldExtractIsoImage(
        application: Application,
        fsOps: FsOps,
        report: ImageReport,
        isoFileReader: IsoFileReader,
        extraPartition : Boolean = false,
        extractOnly: Boolean = false,
        updateISOProgress: (Map<String, Any>) -> Unit
    ) : OpCallback<Unit>? {
        return withContext(Dispatchers.IO) {
            runOldExtract(
                application,
                fsOps,
                report,
                isoFileReader,
                extractOnly,
                extraPartition,
                updateISOProgress
            )
        }
    }

}
