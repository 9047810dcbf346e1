package com.torbera.commons

import com.torbera.blockdevice.UriRandomAccess
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.sf.sevenzipjbinding.IInStream
import net.sf.sevenzipjbinding.ISeekableStream
import net.sf.sevenzipjbinding.SevenZipException

/**
 * Adapts UriRandomAccess to 7-Zip-JBinding's IInStream. Seek and read are synchronized because
 * they share one position.
 */
class UriInStream(private val uriRandomAccess: UriRandomAccess) : IInStream {
    private var currentOffset: Long = 0
    @Synchronized
    override fun seek(offset: Long, seekOrigin: Int): Long {
        try {
            when (seekOrigin) {
                // Origins: 0 from start, 1 from current, 2 from end. With length 100, seek(-10, 2)
                // gives 90.
                ISeekableStream.SEEK_SET -> currentOffset = offset
                ISeekableStream.SEEK_CUR -> currentOffset += offset
                ISeekableStream.SEEK_END -> currentOffset = uriRandomAccess.length() + offset

                else -> throw RuntimeException("Seek: unknown origin: $seekOrigin")
            }
            uriRandomAccess.seek(currentOffset)
            return currentOffset
        } catch (e: IOException) {
            throw SevenZipException("Error while seek operation", e)
        }
    }
    /**
     * The stream does not own uriRandomAccess; whoever created it must close it.
     */
    @Synchronized
    override fun close() {
        // Do not close File
    }
    @Synchronized
    override fun read(data: ByteArray): Int {
        try {
            // Blocks the calling thread until the IO read ends, since IInStream.read is not
            // suspending. Returns the count read, 0 at the end of the file, and moves the offset past it.
            return runBlocking(Dispatchers.IO){
                uriRandomAccess.read(data).coerceAtLeast(0).also { currentOffset += it }
            }
        } catch (e: IOException) {
            throw SevenZipException("Error reading random access file", e)
        }
    }
}
