/*
 * Represents one file or directory on an NTFS volume and routes every data operation through the
 * Ntfs bridge, passing the object itself. A nonzero fileReference marks the file as open: open and
 * reopen set it from the entry that Ntfs.openFile returns, and close clears it. Positional read
 * and write take an explicit file offset. The suspend read and write instead use currentOffset,
 * which seek and tell also manage.
 */
package com.torbera.filesystems.fs.ntfs3g

import androidx.annotation.Keep
import com.torbera.filesystems.fs.FsFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.regex.Pattern

@Keep
class NtfsFile : FsFile {
    /**
     * Zero means not open. close, isOpened and reopen all test this value.
     */
    override var fileReference: Long = 0
    var fileName: String = ""
    var currentOffset: Long = 0
    var fileSize: Long = 0
    var dateModified: Long = 0
    override var isDir: Boolean = false
    override var path: String = ""
        get() {
            // The stored value stays raw, and every read normalizes it: runs of slashes or
            // backslashes collapse to one "/", so "dir\\\\sub//a.txt" reads as "/dir/sub/a.txt".
            val path = "/$field"
            val pattern = Pattern.compile("\\\\+|/+")
            val matcher = pattern.matcher(path)
            return matcher.replaceAll("/")
        }
    override var size: Long
        get() = fileSize
        set(value) { fileSize = value }
    override var name: String
        get() = fileName
        set(value) { fileName = value }

    private constructor()

    @Keep
    constructor(name: String?, isDir: Boolean, size: Long, dateModified: Long) {
        name?.let { this.fileName = name }
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified
    }

    @Keep
    constructor(name: String?, isDir: Boolean, path: String?, size: Long, dateModified: Long, fileReference: Long) {
        name?.let { this.fileName = name }
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified

        path?.let { this.path = path }

        this.fileReference = fileReference
    }

    override fun close() {
        if (fileReference != 0L) {
            // The reference is cleared only when closeFile reports success, so after a failed
            // close isOpened stays true.
            if (Ntfs.closeFile(this)) {
                fileReference = 0
            }
        }
    }

    val parentFile: FsFile?
        get() {
            if (path.isEmpty()) return null
            // For "/dir/a.txt" the parent is "/dir", returned as a directory with size, date and
            // reference zero; "/a.txt" gives "" and so null.
            val parent = path.substringBeforeLast("/", "")
            if (parent.isEmpty()) return null
            return NtfsFile(parent, true, parent, 0, 0, 0)
        }

    val isOpened: Boolean
        get() = fileReference != 0L

    @Throws(IOException::class)
    override fun open(): Boolean = isOpened || reopen()

    @Throws(IOException::class)
    override fun read(buf: ByteArray, siz: Int, off: Long): Int {
        // When siz is smaller than buf, bytes are read into a siz-sized array and only the
        // returned count is copied back. For example, 300 bytes read with siz 512 fill buf[0..299]
        // and leave the rest untouched.
        if (siz == buf.size) return Ntfs.readFromFile(this, buf, off)
        val part = ByteArray(siz)
        return Ntfs.readFromFile(this, part, off).also { if (it > 0) part.copyInto(buf, 0, 0, it) }
    }

    @Throws(IOException::class)
    override fun write(buf: ByteArray, siz: Int, off: Long): Int =
        Ntfs.writeToFile(this, if (siz == buf.size) buf else buf.copyOf(siz), off)

    /**
     * currentOffset advances only by a positive count, so an error or end-of-file result leaves
     * the position unchanged.
     */
    suspend fun read(buf: ByteArray): Int = withContext(Dispatchers.IO) { read(buf, buf.size, currentOffset).also { if (it > 0) currentOffset += it } }

    @Throws(IOException::class)
    fun reopen(): Boolean {
        // The old reference is released before a new lookup replaces it.
        if (fileReference != 0L) close()
        try {
            val ntfsFile = Ntfs.openFile(path)
            if (ntfsFile == null) {
                fileReference = 0
                return false
            }
            fileReference = ntfsFile.fileReference
            path = ntfsFile.path
            fileName = ntfsFile.fileName
            fileSize = ntfsFile.fileSize
            isDir = ntfsFile.isDir
            return true
        } catch (e: Exception) {
            // A failed lookup is printed and reported as false.
            e.printStackTrace()
        }
        return false
    }

    fun seek(offset: Long, seekOrigin: Int): Long {
        when (seekOrigin) {
            0 -> currentOffset = offset // from the start
            1 -> currentOffset += offset // from the current position
            // A 100-byte seek from the end of a 1000-byte file lands at 900.
            2 -> currentOffset = fileSize - offset // from the end
        }
        // The position is clamped to the range [0, fileSize]; an unknown origin changes nothing
        // except this clamp.
        if (currentOffset < 0) {
            currentOffset = 0
        }
        if (currentOffset > fileSize) {
            currentOffset = fileSize
        }
        return currentOffset
    }

    fun setFileLength(newLength: Long): Boolean = Ntfs.setFileLength(this, newLength)

    fun tell(): Long = currentOffset

    suspend fun write(buf: ByteArray): Int = withContext(Dispatchers.IO) { write(buf, buf.size, currentOffset).also { if (it > 0) currentOffset += it } }

    companion object

}
