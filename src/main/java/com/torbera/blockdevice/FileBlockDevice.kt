/*
 * Presents a regular file as a block device, opened once through a RandomAccessFile. The byte size
 * is the file length minus byteOffset and is read again on each access, so blocks follows the file
 * if it grows or shrinks. Block and byte operations run as file-specific actions on the IO
 * dispatcher, and close releases the file. Because the constructor is internal, code outside the
 * module obtains instances through create, which can size a new file first.
 */
package com.torbera.blockdevice

import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * byteOffset is subtracted from the file length in size; blockSize defaults to 512.
 */
open class FileBlockDevice @Throws(FileNotFoundException::class, IOException::class) internal constructor(val file: File, internal val byteOffset: Long = 0, override val blockSize: Int = 512) : BlockDevice, Closeable {

    internal val randomAccessFile: RandomAccessFile
    final override val fd: Int

    init {
        // Fall back to read-only access when the file cannot be opened for writing
        randomAccessFile = try {
            // Mode "rw" creates the file when it is absent; if the "r" fallback runs on a missing
            // file, its FileNotFoundException leaves the constructor.
            RandomAccessFile(file, "rw")
        } catch (e: Exception) {
            RandomAccessFile(file, "r")
        }
        fd = randomAccessFile.fd.asInt()
    }

    // Reads the native descriptor number via reflection, 0 if unavailable
    private fun FileDescriptor.asInt(): Int {
        return try {
            // descriptor is a non-public field of java.io.FileDescriptor, so it is looked up by
            // name and made accessible before getInt. Any reflection failure lands in the catch.
            val field = javaClass.getDeclaredField("descriptor")
            field.isAccessible = true
            field.getInt(this)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    private val fileSize: Long
        get() = randomAccessFile.length()

    /**
     * Rounds up so that a trailing partial block counts: a size of 1000 with 512-byte blocks
     * leaves a remainder of 488, giving 1 + 1 = 2 blocks, while a size of 1024 gives exactly 2.
     */
    override val blocks: Long
        get() = if (size % blockSize == 0L) {
            size / blockSize
        } else {
            size / blockSize + 1
        }
    /**
     * Must override the interface default of blocks * blockSize, because blocks here is computed
     * from size and the two getters would otherwise call each other endlessly.
     */
    override val size: Long
        get() = (fileSize - byteOffset)

    @Throws(IOException::class)
    override suspend fun init() {}

    internal suspend fun read(buffer: ByteArray, offset: Long): Int {
        return withContext(Dispatchers.IO) {
            FileReadAction(
                this@FileBlockDevice,
                buffer,
                offset
            ).execute()
        }
    }

    @Throws(IOException::class)
    override suspend fun readBlocks(
        blockOffset: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): Boolean {
        return withContext(Dispatchers.IO) {
            FileReadBlocksAction(
                this@FileBlockDevice,
                blockOffset,
                buffer,
                offset,
                length
            ).execute()
        }
    }

    /**
     * Overrides the interface default so that byte reads go through FileReadDataAction instead of
     * ReadDataAction.
     */
    @Throws(IOException::class)
    override suspend fun readData(dataOffset: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        return withContext(Dispatchers.IO) {
            FileReadDataAction(
                this@FileBlockDevice,
                dataOffset,
                buffer,
                offset,
                length
            ).execute()
        }
    }

    internal suspend fun write(buffer: ByteArray, offset: Long): Int {
        return withContext(Dispatchers.IO) {
            FileWriteAction(
                this@FileBlockDevice,
                buffer,
                offset
            ).execute()
        }
    }

    @Throws(IOException::class)
    override suspend fun writeBlocks(
        blockOffset: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): Boolean {
        return withContext(Dispatchers.IO) {
            FileWriteBlocksAction(
                this@FileBlockDevice,
                blockOffset,
                buffer,
                offset,
                length
            ).execute()
        }
    }

    /**
     * Byte writes go through FileWriteDataAction rather than the interface's WriteDataAction.
     */
    @Throws(IOException::class)
    override suspend fun writeData(dataOffset: Long, buffer: ByteArray, offset: Int, length: Int, fillZeros: Boolean): Int {
        return withContext(Dispatchers.IO) {
            FileWriteDataAction(
                this@FileBlockDevice,
                dataOffset,
                buffer,
                length,
                offset
            ).execute()
        }
    }

    /**
     * After close, fd keeps its number even though the file is no longer open.
     */
    override fun close() {
        randomAccessFile.close()
    }

    companion object {
        @Synchronized
        fun create(file: File, fileSize: Long, recreate: Boolean = false): FileBlockDevice {
            // exists is captured before any deletion. fileSize applies only to a new or recreated
            // file; an existing file opened without recreate keeps its current length.
            val exists = file.exists()
            if (exists && recreate) {
                file.deleteRecursively()
            }
            if (!exists || recreate) {
                // setLength sizes the fresh file to fileSize bytes. The handle is closed at once
                // because the returned device opens its own.
                RandomAccessFile(file, "rw").apply {
                    setLength(fileSize)
                    close()
                }
            }
            // Uses byteOffset 0 and 512-byte blocks, so a 1,048,576-byte file yields 2048 blocks.
            return FileBlockDevice(file)
        }
    }
}
