/*
 * Presents a content URI as a device of 512-byte blocks that can start at a byte offset into the
 * underlying file. One constructor opens a ParcelFileDescriptor through the content resolver and
 * wraps it in streams and channels according to the mode. The other adopts the open handles of a
 * UriRandomAccess. Reads and writes run on the IO dispatcher as positional channel calls shifted
 * by byteOffset, so they do not move any channel position. Writes grow fileSize, from which size
 * and blocks are derived, and close releases the streams and the descriptor.
 */
package com.torbera.blockdevice

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UriBlockDevice : BlockDevice, Closeable {
    // blockSize - bytes
    override val blockSize: Int = 512

    @Volatile
    private var context: Context

    @Volatile
    var uri: Uri

    /**
     * Every device offset is shifted by this amount before it reaches the file, and size leaves
     * out the bytes before it.
     */
    @Volatile
    internal var byteOffset: Long

    @Volatile
    var pfd: ParcelFileDescriptor? = null

    @Volatile
    var fis: FileInputStream? = null

    @Volatile
    var fos: FileOutputStream? = null

    @Volatile
    var fInCh: FileChannel? = null

    @Volatile
    var fOutCh: FileChannel? = null

    @Volatile
    override var fd: Int = 0

    @Volatile
    var position: Long = 0

    /**
     * A value of -1 means the size is unknown, and size reports 0 until it is set.
     */
    @Volatile
    var fileSize: Long = -1

    /**
     * For example, fileSize 1000 with byteOffset 200 gives 800, while a fileSize at or below
     * byteOffset gives 0.
     */
    override val size: Long
        get() = if (fileSize >= 0 && fileSize > byteOffset) fileSize - byteOffset else 0L

    /**
     * Rounds up to whole blocks, so 700 bytes gives 700 / 512 = 1 with remainder 188, which makes
     * 2 blocks.
     */
    override val blocks get() = if (size % blockSize == 0L) size / blockSize else size / blockSize + 1

    @Throws(IOException::class)
    constructor(context: Context, uri: Uri, byteOffset: Long = 0L, mode: String) {
        this.context = context
        this.uri = uri
        this.byteOffset = byteOffset
        try {
            pfd = context.contentResolver.openFileDescriptor(uri, mode)
            // Falls back to 0 when there is no descriptor or reflection fails.
            this.fd = pfd?.fileDescriptor?.let { asInt(it) } ?: 0
            if (mode.contains("r", true)){
                fis = FileInputStream(pfd?.fileDescriptor)
            }
            if (mode.contains("w", true)){
                fos = FileOutputStream(pfd?.fileDescriptor)
            }
            fInCh = fis?.channel
            fOutCh = fos?.channel

            if (mode.contains("r", true) && (fis == null || fInCh == null)){
                throw IOException("Can not open File -r")
            }

            if (mode.contains("w", true) && (fos == null || fOutCh == null)){
                throw IOException("Can not open File -rw")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            throw e
        }

        // fileSize still holds its initial -1 here, so it takes the larger of the two channel
        // sizes, and a stream that was not opened counts as 0.
        if (fileSize <= 0) {
            fileSize = max(fis?.channel?.size() ?: 0L, fos?.channel?.size() ?: 0L)
        }
    }

    /**
     * Reuses the same stream, channel and descriptor objects without reopening them, so close on
     * this device closes the handles the UriRandomAccess holds. With byteOffset at 0, device
     * offsets equal file offsets.
     */
    constructor(uriRandomAccess: UriRandomAccess) {
        this.context = uriRandomAccess.context
        this.uri = uriRandomAccess.uri
        this.pfd = uriRandomAccess.pfd
        this.fd = uriRandomAccess.fd
        this.fis = uriRandomAccess.fis
        this.fos = uriRandomAccess.fos
        this.fInCh = uriRandomAccess.fInCh
        this.fOutCh = uriRandomAccess.fOutCh
        this.byteOffset = 0

        fileSize = uriRandomAccess.length()
    }

    // Reads the raw int handle behind a FileDescriptor through reflection
    private fun asInt(fileDescriptor: FileDescriptor): Int {
        return try {
            val field = fileDescriptor.javaClass.getDeclaredField("descriptor")
            field.isAccessible = true
            field.getInt(fileDescriptor)
        } catch (e: Exception) {
            e.printStackTrace()
            // 0 is also what the fd field holds when no descriptor was opened.
            0
        }
    }

    override suspend fun init() {

    }

    /**
     * Fills the whole buffer from the offset relative to byteOffset, with no bounds check against
     * size. Returns the channel's count, which is -1 at end of file.
     */
    internal suspend fun read(buffer: ByteArray, offset: Long): Int {
        return withContext(Dispatchers.IO) {
            val inChannel = fInCh ?: throw IOException("Unexpected Closed")
            inChannel.read(ByteBuffer.wrap(buffer), offset + byteOffset)
        }
    }

    internal suspend fun write(buffer: ByteArray, offset: Long): Int {
        return withContext(Dispatchers.IO) {
            val outChannel = fOutCh ?: throw IOException("Unexpected Closed")
            val written = outChannel.write(ByteBuffer.wrap(buffer), offset + byteOffset)
            // Extends fileSize to the furthest byte written, in file coordinates: offset 100, 50
            // bytes written and byteOffset 200 give 350.
            fileSize = max(fileSize, offset + written + byteOffset)
            written
        }
    }

    @Throws(IOException::class)
    override suspend fun readData(dataOffset: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        return withContext(Dispatchers.IO) {
            // With size 700, reading 512 bytes at 0 passes, but reading at 200 fails because 712 >
            // 700.
            if (dataOffset < 0 || dataOffset + length > size) {
                throw IOException("Read out of bounds")
            }
            val inChannel = fInCh
            if (fis == null || inChannel == null) {
                throw IOException("Unexpected Closed")
            }

            val target = ByteBuffer.wrap(buffer, offset, length)
            // One channel read may return fewer than length bytes, and readBlocks treats that as a
            // failed read.
            inChannel.read(target, dataOffset + byteOffset)
        }
    }

    @Throws(IOException::class)
    override suspend fun writeData(
        dataOffset: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int,
        fillZeros: Boolean,
    ): Int {
        return withContext(Dispatchers.IO) {
            val outChannel = fOutCh ?: throw IOException("Unexpected Closed")

            val source = ByteBuffer.wrap(buffer, offset, length)

            val written = outChannel.write(source, dataOffset + byteOffset)

            // Grows by the requested length, not by the count the channel reports.
            fileSize = max(fileSize, dataOffset + length + byteOffset)

            written
        }
    }

    @Throws(IOException::class)
    override suspend fun readBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean {
        return withContext(Dispatchers.IO) {
            val dataOffset = blockOffset * blockSize
            // Bounds are checked in bytes against size, so the last block may be partial; with 700
            // bytes, blocks is 2 but reading 512 bytes at block 1 needs bytes 512..1024 and returns false.
            if (dataOffset + length > size) {
                return@withContext false
            }
            readData(dataOffset, buffer, offset, length) == length
        }
    }

    @Throws(IOException::class)
    override suspend fun writeBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean {
        return withContext(Dispatchers.IO) {
            val dataOffset = blockOffset * blockSize
            // Blocks past the current size are refused, so only writeData, write or truncate can
            // grow the device.
            if (dataOffset + length > size) {
                return@withContext false
            }
            writeData(dataOffset, buffer, offset, length, false) == length
        }
    }

    @Throws(IOException::class)
    override fun close() {
        fos?.channel?.close()
        fos?.close()
        fis?.close()
        pfd?.close()
    }

    @Throws(Exception::class)
    suspend fun truncate(size: Long): Long? {
        val channel = fos?.channel
        return withContext(Dispatchers.IO) {
            if (channel != null) {
                channel.truncate(size)
                fileSize = channel.size()
                fileSize
            } else null
        }
    }

    @Throws(IOException::class)
    fun force(metadata: Boolean) {
        // Flushes the output channel first, then syncs the descriptor to storage.
        fos?.channel?.force(metadata)
        pfd?.fileDescriptor?.sync()
        // Without an output stream (read-only) fileSize stays as it was.
        fileSize = fos?.channel?.size() ?: fileSize
    }

    @Throws(IOException::class)
    fun position(): Long {
        // position is stored in file coordinates: setting 10 with byteOffset 200 stores 210, and
        // this returns 10. None of the read or write methods here use it.
        return position - byteOffset
    }

    @Throws(IOException::class)
    fun position(newPosition: Long): UriBlockDevice {
        position = newPosition + byteOffset
        return this
    }

}
