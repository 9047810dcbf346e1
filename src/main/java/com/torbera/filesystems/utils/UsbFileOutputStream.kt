package com.torbera.filesystems.utils

import com.torbera.filesystems.fs.FsFile
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking

/**
 * Bridges blocking OutputStream calls to the suspend FsFile API by using runBlocking; bytes go
 * one after another from the start of the file. The file must be open already.
 */
class UsbFileOutputStream(val file: FsFile) : OutputStream() {

    /**
     * Offset of the next write in the file; it only grows, by the bytes each write reports.
     */
    var position = 0L

    init {
        if (file.isDir) throw UnsupportedOperationException("UsbFileOutputStream cannot be created on directory!")
    }

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(buffer: ByteArray, byteOffset: Int, byteCount: Int) {
        runBlocking {
            // Only the slice is copied, so offset 4 and count 10 write bytes 4 to 13 of buffer at
            // position.
            val size = file.write(position, ByteBuffer.wrap(buffer.copyOfRange(byteOffset, byteOffset + byteCount)))
            // On a short write, position stays where it was.
            if (size < byteCount) throw IOException("Can Not Write File")
            position += size
        }
    }

    override fun close() {
        runBlocking {
            file.closeStream()
        }
    }
}
