/*
 * Opens an FsFile and wraps it in a buffered stream with a 32 KiB buffer, using the filesystem's
 * own input or output stream adapters.
 */
package com.torbera.filesystems.fs.fat

import com.torbera.filesystems.fs.FsFile
import com.torbera.filesystems.utils.UsbFileInputStream
import com.torbera.filesystems.utils.UsbFileOutputStream

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException

import kotlin.jvm.JvmStatic

object UsbFileStreamFactory {
    @JvmStatic
    @Throws(IOException::class)
    fun createBufferedInputStream(file: FsFile): BufferedInputStream {
        // A file that fails to open becomes an IOException, so callers never get a stream for an
        // unopened file.
        if (!file.open()) throw IOException("can not open file")
        return BufferedInputStream(UsbFileInputStream(file), 32768)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createBufferedOutputStream(file: FsFile): BufferedOutputStream {
        if (!file.open()) throw IOException("can not open file")
        return BufferedOutputStream(UsbFileOutputStream(file), 32768)
    }
}
