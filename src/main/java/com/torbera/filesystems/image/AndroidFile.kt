/*
 * Adapts a java.io.File to the File interface. Path operations (create, rename, move, list,
 * delete) call java.io.File directly. Reads, writes and setting the length go through one
 * RandomAccessFile that is opened lazily on first use. The canRead and canWrite flags record
 * whether that stream is open and in which mode, and close() uses them. Creation and last-access
 * times are reported as -1.
 */
package com.torbera.filesystems.image

import java.io.IOException
import java.io.RandomAccessFile

class AndroidFile(val baseFile: java.io.File) : File {

    /**
     * Set only by the lazy initializer and cleared by close(); false means the stream was never
     * opened or has been closed.
     */
    @Volatile
    var canRead = false
        private set

    @Volatile
    var canWrite = false
        private set

    // Opened read-write when possible, otherwise read-only
    private val randomAccessFile by lazy {
        // If the read-write open throws, the file is reopened read-only and canWrite stays false;
        // an exception from the read-only open reaches whichever call first touched the stream.
        try {
            val r = RandomAccessFile(baseFile, "rw")
            canRead = true
            canWrite = true
            r
        } catch (e: Exception) {
            val r = RandomAccessFile(baseFile, "r")
            canRead = true
            r
        }
    }

    /**
     * Checking canRead first means a stream that was never used is not opened just to be closed.
     */
    override fun close() {
        if (canRead) {
            randomAccessFile.close()
            canRead = false
            canWrite = false
        }
    }

    override fun createdAt(): Long = -1

    /**
     * mkdirs() also returns false when the directory already exists, so an existing name throws
     * here, as does an existing file in createFile.
     */
    override fun createDirectory(name: String): File =
        java.io.File(baseFile, name).run {
            if (mkdirs()) AndroidFile(this)
            else throw IOException("Directory cannot be created")
        }

    override fun createFile(name: String): File =
        java.io.File(baseFile, name).run {
            if (createNewFile()) AndroidFile(this)
            else throw IOException("File cannot be created")
        }


    override fun delete() {
        baseFile.delete()
    }

    override fun flush() {
        // Not needed
    }

    /**
     * The getter asks the file system, while the setter opens the stream (read-write if possible)
     * and truncates or extends the file.
     */
    override var length: Long
        get() = baseFile.length()
        set(value) {
            randomAccessFile.setLength(value)
        }

    override var name: String
        get() = baseFile.name
        set(value) {
            // A failed rename throws; baseFile keeps the old path, so this object still names the
            // old file after a rename.
            if (!baseFile.renameTo(java.io.File(baseFile.parent, value)))
                throw IOException("File cannot be renamed")
        }

    override val parent: File?
        get() {
            return baseFile.parentFile?.let { AndroidFile(it) }
        }

    override fun isDirectory(): Boolean = baseFile.isDirectory

    override fun isRoot(): Boolean = baseFile.path == File.separator

    override fun lastAccessed(): Long = -1

    override fun lastModified() = baseFile.lastModified()

    override fun list(): Array<String> = baseFile.list()!!

    override fun listFiles(): Array<File> = baseFile.listFiles().map {
        AndroidFile(it)
    }.toTypedArray()

    override fun moveTo(destination: File) {
        val destinationParent = destination
        // Only another AndroidFile exposes a baseFile to rename into.
        if (destinationParent !is AndroidFile) {
            throw IOException("Destination is not AndroidFile")
        }
        // Moves into the destination directory under the same name; a failed rename throws.
        if (!baseFile.renameTo(java.io.File(destinationParent.baseFile, baseFile.name)))
            throw IOException("File cannot be moved")
    }

    /**
     * Read and write share one file pointer, so each seeks to its own offset before transferring
     * bytes.
     */
    override fun read(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int) {
        randomAccessFile.run {
            seek(fileOffset)
            // Fills all length bytes, or throws at the end of the file.
            readFully(buffer, offset, length)
        }
    }

    override fun write(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int) {
        randomAccessFile.run {
            seek(fileOffset)
            write(buffer, offset, length)
        }
    }
}
