/*
 * Adapts an FsFile to java.io.InputStream. The stream keeps its own position, and each read call
 * passes it to the suspending file.read through runBlocking, which blocks the calling thread until
 * the read finishes. A return of 0 from the file is reported as end of stream. Construction opens
 * the file and rejects directories, and close calls closeStream. Files flagged onlyChunk are read
 * a whole chunk at a time, and only the requested part is copied out.
 */
package com.torbera.filesystems.utils

import com.torbera.filesystems.fs.FsFile
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.min
import kotlinx.coroutines.runBlocking

class UsbFileInputStream(val file: FsFile) : InputStream(){

    var position = 0L

    init {
        if(file.isDir) throw UnsupportedOperationException("UsbFileInputStream cannot be created on directory!")
        if(!file.open()) throw IOException("Can Not Open File")
    }
    /**
     * Returns the bytes remaining, clamped to Int.MAX_VALUE when more than 2 GiB are left.
     */
    override fun available(): Int {
        return if(file.size - position > Int.MAX_VALUE) Int.MAX_VALUE
        else (file.size - position).toInt()
    }

    override fun close() {
        runBlocking {
            file.closeStream()
        }
    }

    /**
     * The byte is returned as 0 to 255 so that it cannot be mistaken for the -1 end marker.
     */
    override fun read(): Int = runBlocking {
        val buffer = ByteBuffer.allocate(1)
        val size = file.read(position, buffer)
        if(size>0) position += size
        if(size>0) buffer.array()[0].toUByte().toInt() else -1
    }

    /**
     * Clamped to the bytes left, so skipping past the end stops at file.size.
     */
    override fun skip(byteCount: Long): Long {
        val skipped = min(byteCount, file.size-position)
        position+=skipped
        return skipped
    }

    /**
     * Copies in 8 KB pieces until read returns -1 and returns the total number of bytes written.
     */
    override fun transferTo(out: OutputStream): Long {
        var transferred:Long = 0
        val buffer = ByteArray(KB * 8)
        var read: Int
        while (read(buffer, 0, buffer.size).also { read = it } >= 0) {
            out.write(buffer, 0, read)
            transferred += read.toLong()
        }
        return transferred
    }

    override fun read(buffer: ByteArray): Int {
        return runBlocking {
            val readBuffer = ByteBuffer.allocate(buffer.size)
            val size = file.read(position, readBuffer)
            if(size>0) {
                readBuffer.position(0)
                readBuffer.get(buffer)
                position += size
            }
            // An empty buffer returns 0 rather than -1, as InputStream expects.
            if (size == 0 && buffer.isNotEmpty()) -1 else size
        }
    }

    override fun read(buffer: ByteArray, byteOffset: Int, byteCount: Int): Int {
        return runBlocking {
            if(file.onlyChunk){
                // The whole chunk is fetched at the current position whatever byteCount is.
                // Position then advances by min(size, byteCount), so the rest of the chunk is read
                // again on the next call.
                val readBuffer = ByteBuffer.allocate(file.chunkSize.toInt())
                val size = file.read(position, readBuffer)
                if(size>0) {
                    if (byteCount <= size) {
                        readBuffer.position(0)
                        readBuffer.get(buffer, byteOffset, byteCount)
                    } else{
                        if(size>buffer.size-byteOffset) {
                            readBuffer.position(0)
                            readBuffer.get(buffer, byteOffset, buffer.size-byteOffset)
                        }
                        else {
                            readBuffer.position(0)
                            readBuffer.get(buffer, byteOffset, size)
                        }
                    }
                    position += min(size, byteCount)
                }
                if (size == 0 && byteCount > 0) -1 else min(size, byteCount)
            }
            else {
                // Other files are read into a buffer of exactly byteCount bytes at the current
                // position.
                val readBuffer = ByteBuffer.allocate(byteCount)
                val size = file.read(position, readBuffer)
                if (size > 0) {
                    readBuffer.position(0)
                    readBuffer.get(buffer, byteOffset, min(size, buffer.size))
                    position += size
                }
                if (size == 0 && byteCount > 0) -1 else size
            }
        }
    }
}
