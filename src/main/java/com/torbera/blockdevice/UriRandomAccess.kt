/*
 * Adapts a content URI to the RandomAccessFile API by doing all I/O through a ParcelFileDescriptor
 * from the content resolver and FileChannels taken from streams on it. The class keeps its own
 * position and cached size. Each read or write sets the channel position from that field first and
 * stores the channel's new position afterwards, so seek only has to change the field. The
 * constructor opens everything through init, and the read, write and setLength methods call init
 * again when a channel is found closed. close releases the streams, channels and descriptor before
 * the /dev/null superclass.
 */
package com.torbera.blockdevice

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * The superclass is opened on /dev/null only to satisfy RandomAccessFile's constructor (close()
 * closes it too); all real I/O goes through the descriptor opened from the content resolver, and
 * every read/write/seek/length method is overridden to use it.
 */
class UriRandomAccess(context: Context, uri: Uri, mode:String):RandomAccessFile(File("/dev/null"),mode) {
    val blockSize = 512
    @Volatile
    var pfd: ParcelFileDescriptor? = null

    /**
     * Raw descriptor number read by reflection; it stays 0 when the descriptor could not be opened
     * or the field could not be read.
     */
    @Volatile
    var fd: Int = 0

    @Volatile
    lateinit var context:Context
    @Volatile
    lateinit var uri:Uri
    @Volatile
    lateinit var mode:String


    /**
     * Keeps context, uri and mode so later reopen calls use the same ones. The mode letters pick
     * the streams without regard to case, so "rw" opens both. A requested channel that is missing
     * raises IOException; any failure is reported to Crashlytics and rethrown.
     */
    private fun init(context:Context,uri:Uri,mode:String){
        try {
            this.context = context
            this.uri=uri
            this.mode=mode


            pfd = context.contentResolver.openFileDescriptor(uri, mode)
            fd = pfd?.fileDescriptor?.asInt() ?: 0

                if (mode.contains("r", true)){
                    fis = FileInputStream(pfd?.fileDescriptor)
                }
                if (mode.contains("w", true)){
                    fos = FileOutputStream(pfd?.fileDescriptor)
                }
            fInCh=fis?.channel
            fOutCh=fos?.channel
            if (mode.contains("r", true)&&(fis==null||fInCh==null)){
                throw IOException("Can not open File -r")
            }
            if (mode.contains("w", true)&&(fos==null||fOutCh==null)){
                throw IOException("Can not open File -rw")
            }
        }catch (e:Exception){
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            throw e
        }
        // Both streams share one descriptor; the size is the larger channel size, or 0 when
        // neither stream was opened.
        fileSize = maxOf(fis?.channel?.size()?:0L, fos?.channel?.size()?:0L)
    }



    /**
     * Positions and then reads in a single call; for example, pointer 1024 with a 512-byte buffer
     * reads bytes 1024 to 1535 when they exist.
     */
    fun readData(pointer: Long,buffer: ByteArray):Int {
        seek(pointer)
        return   read(buffer)
    }

    /**
     * One position serves both reading and writing, so a read also moves where the next write
     * lands.
     */
    @Volatile
    var position:Long =0

    @Volatile
    private var fileSize:Long =0

    @Volatile
    var fis: FileInputStream?=null

    @Volatile
    var fInCh: FileChannel? = null

    @Volatile
    var fos: FileOutputStream?=null

    @Volatile
    var fOutCh: FileChannel? = null

    /**
     * The init block comes after every field initializer, so the values init assigns are not reset
     * afterwards to null or 0.
     */
    init {
        init(context, uri, mode)
    }
    fun canRead():Boolean{
        return fInCh?.isOpen==true
    }
    fun canWrite():Boolean{
        return fOutCh?.isOpen==true
    }

    /**
     * Each close is guarded separately so one failure does not keep the rest from being released;
     * later reads and writes go through init again.
     */
    override fun close() {
        try {
            fis?.close()
        } catch (_: Exception) {
        }
        try {
            fInCh?.close()
        } catch (_: Exception) {
        }
        try {
            fos?.close()
        } catch (_: Exception) {
        }
        try {
            fOutCh?.close()
        } catch (_: Exception) {
        }
        try {
            pfd?.close()
        } catch (_: Exception) {
        }
        super.close()
    }

    /**
     * Forces channel data and metadata, then syncs the descriptor to storage before closing; all
     * failures are ignored.
     */
    public fun finalize() {
        try {
            fOutCh?.force(true)
        } catch (_: Exception) {
        }
        try {
            pfd?.fileDescriptor?.sync()
        } catch (_: Exception) {
        }
        try {
            close()
        } catch (_: Exception) {
        }
    }

    override fun getFilePointer(): Long =  position

    /**
     * Returns the cached size, which only init, write and setLength update.
     */
    override fun length(): Long  = fileSize

    override fun read(): Int {
        try {
            // Unlike the write methods, reads also reopen when no input channel exists at all.
            if (fInCh?.isOpen!=true) init(context,uri,mode)
            fInCh?.let { fInCh ->
                if (!fInCh.isOpen) {
                    throw IOException()
                }
                val buffer = ByteArray(1)
                // Goes through read(ByteArray), so position advances by one; the mask maps a byte
                // such as -1 to 255.
                val bytesRead = read(buffer )
                return if (bytesRead > 0) {
                    buffer[0].toInt() and 0xff
                } else -1
            }?:throw IOException()
        }catch (e:Exception){
            e.printStackTrace()
            throw e
        }
    }

    override fun read(b: ByteArray): Int {
        try {
            // Attempt to recover if not open
            if (fInCh?.isOpen != true) init(context, uri, mode)

            fInCh?.let { ch ->
                if (!ch.isOpen) throw IOException()

                ch.position(position)

                // A single channel read may fill fewer than b.size bytes, so only bytesRead bytes
                // are copied out.
                val readBuffer = ByteBuffer.allocate(b.size)

                readBuffer.rewind()
                val bytesRead = ch.read(readBuffer)

                // End of stream gives -1; a failed read throws, so the caller can tell them apart.
                if (bytesRead < 0) {
                    return -1
                }

                readBuffer.rewind()
                // The channel moved by bytesRead, so a read of 512 bytes from position 1024 leaves
                // position at 1536.
                position = ch.position()
                readBuffer.get  (b,0, bytesRead)
                return bytesRead
            } ?: throw IOException()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        try {
            // Attempt to recover if not open
            if (fInCh?.isOpen != true) init(context, uri, mode)

            fInCh?.let { ch ->
                if (!ch.isOpen) throw IOException()


                // Reads into a temporary array of len bytes through read(ByteArray), which updates
                // position, and copies it into b starting at off.
                val buf=  ByteArray(len)
              val size=  read( buf)
                if (size>0){
                    buf.copyInto(b,off)
                }

                return size
            } ?: throw IOException()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Only stores the value, with no bounds check; reading beyond the end returns -1.
     */
    override fun seek(pos: Long) {
        position = pos
    }

    /**
     * Failures are printed and not rethrown, so the caller gets no error.
     */
    override fun setLength(newLength: Long) {
        try {
            // Reopens after close(); a read-only instance has no output channel to reopen
            if ( (fOutCh?.isOpen == false))
                init(context, uri, mode)
            fOutCh?.let {
                // Shortens the file, or extends it by writing one zero byte at newLength-1; a
                // negative length is caught below.
                if (newLength <= it.size()) it.truncate(newLength) else {
                    it.position(newLength - 1)
                    it.write(ByteBuffer.allocate(1))
                }
            }
            // Refreshes the cached size from the channel, and keeps the old value when there is no
            // output channel.
            fileSize = fOutCh?.size() ?: fileSize
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clamped to the cached length: at position 100 with length 120, skipping 50 moves to 120 and
     * returns 20.
     */
    override fun skipBytes(n: Int): Int {
        if (n <= 0) {
            return 0
        }
        val pos = getFilePointer()
        val len = length()
        var newpos = pos + n
        if (newpos > len) {
            newpos = len
        }
        seek(newpos)

        // return the actual number of bytes skipped
        return (newpos - pos).toInt()
    }

    override fun toString(): String {
        return uri.toString()
    }

    /**
     * Matches identity-based equals, since RandomAccessFile keeps Object's identity hash.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun write(b: Int) {
        try {
            // Reopens after close(); a read-only instance has no output channel to reopen
            if (fOutCh?.isOpen == false) init(context, uri, mode)

            fOutCh?.let { ch ->
                if (!ch.isOpen) throw IOException()
                // Keeps the low 8 bits, so 0x1FF writes 0xFF.
                write(byteArrayOf((b and 0xff).toByte()))
            } ?: throw IOException()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {

        try {
            // Reopens after close(); a read-only instance has no output channel to reopen
            if (fOutCh?.isOpen == false) init(context, uri, mode)

            fOutCh?.let { ch ->
                if (!ch.isOpen) throw IOException()

                // copyOfRange throws when off or len fall outside b; the catch below prints the
                // error and rethrows it.
                val buf = b.copyOfRange( off, off + len)
                write(buf)

            } ?: throw IOException()
        } catch (e: Exception) {
           e.printStackTrace()
           throw e
        }

    }

    override fun write(b: ByteArray) {
        try {
            // Reopens after close(); a read-only instance has no output channel to reopen
            if (fOutCh?.isOpen == false) init(context, uri, mode)

            fOutCh?.let { ch ->
                if (!ch.isOpen) throw IOException()

                // The channel is positioned from the shared field before every write, so an
                // earlier seek or read decides where the data goes.
                ch.position(position)

                val writeBuffer = ByteBuffer.wrap(b)
                writeBuffer.rewind()
                val bytesWritten = ch.write(writeBuffer)

                if (bytesWritten < 0) {
                    throw IOException("UriBlockDevice:readBlocks:fos?.channel?.size():${fos?.channel?.size()}, position: ${position}, buffer.size: ${b.size}")
                }
                // Moves position past the bytes written so that consecutive writes append in
                // order, and grows the cached size when they run past the end.
                position = ch.position()
                fileSize = maxOf(fileSize, position)
            } ?: throw IOException()
        } catch (e: Exception) {
           e.printStackTrace()
           throw e
        }
    }

    /**
     * Reads the private integer field "descriptor" of FileDescriptor by reflection and returns 0
     * if that fails.
     */
    private fun FileDescriptor.asInt(): Int {
        return try {
            val descriptor = this.javaClass.getDeclaredField("descriptor")
            descriptor.isAccessible = true
            descriptor.getInt(this)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

}
