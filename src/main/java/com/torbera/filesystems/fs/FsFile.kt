package com.torbera.filesystems.fs

import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Base for a file or directory handle on a mounted volume. Call open() before read or write, and
 * close() when done.
 */
abstract class FsFile : Closeable {

    @Throws(IOException::class)
    abstract fun open() : Boolean

    abstract var size: Long

    abstract var name: String

    abstract var path: String

    abstract var isDir: Boolean

    abstract var fileReference: Long

    @Throws(IOException::class)
    abstract fun read(buf: ByteArray, siz: Int, off: Long): Int

    @Throws(IOException::class)
    abstract fun write(buf: ByteArray, siz: Int, off: Long): Int

    @Throws(IOException::class)
    abstract override fun close()

    /**
     * A file whose reads go in whole chunks of chunkSize bytes; the streams then read a chunk at a
     * time.
     */
    open val onlyChunk: Boolean get() = false

    open val chunkSize: Long get() = 0

    /**
     * Reads from fileOffset into the buffer's array, as many bytes as the buffer has room for.
     */
    @Throws(IOException::class)
    open suspend fun read(fileOffset: Long, buffer: ByteBuffer): Int =
        read(buffer.array(), buffer.remaining(), fileOffset)

    @Throws(IOException::class)
    open suspend fun write(fileOffset: Long, buffer: ByteBuffer): Int =
        write(buffer.array(), buffer.remaining(), fileOffset)

    /**
     * Ends the stream that was opened on this file.
     */
    @Throws(IOException::class)
    open suspend fun closeStream() = close()

}
