package com.torbera.filesystems.fs

import java.io.Closeable
import java.io.IOException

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

}
