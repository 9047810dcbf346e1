/*
 * Models a file or directory on an F2FS volume for the F2Fs bridge, on top of AbstractFsFile.
 * open, pread, pwrite, read and write run on the IO dispatcher, pass the object itself to F2Fs,
 * and return its result untyped. close clears fileReference while holding the F2Fs class lock.
 * seek and tell only move currentOffset within the file size. The path is private: setPath stores
 * it as given, and getPath returns a normalized form.
 */
package com.torbera.filesystems.fs.f2fs

import androidx.annotation.Keep
import fsbase.AbstractFsFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.regex.Pattern

@Keep
class F2FsFile : AbstractFsFile {
    /**
     * Nonzero marks the file as open, and isOpened tests exactly that.
     */
    var fileReference: Long = 0
    override var fileName: String = ""
    override var currentOffset: Long = 0
    override var fileSize: Long = 0
    var dateModified: Long = 0
    override var isDir: Boolean = false
    private var path: String = ""

    private constructor()

    @Keep
    constructor(name: String?, isDir: Boolean, size: Long, dateModified: Long) {
        name?.let { this.fileName = name }
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified
    }

    @Keep
    constructor(
        name: String?,
        isDir: Boolean,
        path: String?,
        size: Long,
        dateModified: Long,
        fileReference: Long
    ) {
        name?.let { this.fileName = name }
        this.isDir = isDir
        fileSize = size
        this.dateModified = dateModified

        path?.let { this.path = path }

        this.fileReference = fileReference
    }

    override fun close() {
        if (fileReference != 0L) {
            // The native file is closed under the F2Fs lock and the reference cleared.
            synchronized(F2Fs::class.java) {
                F2Fs.closeFile(this)
                fileReference = 0
            }
        }
    }

    val parentFile: AbstractFsFile?
        get() {
            // This reads the raw stored path, not getPath. For "a/b/c" the result is a directory
            // "a/b" with size, date and reference zero; "c" alone yields null.
            if (path.isNotEmpty()) {
                val parent = path.substringBeforeLast("/", "")
                if (parent.isNotEmpty()) return F2FsFile(parent, true, parent, 0, 0, 0)
            }
            return null
        }

    fun getPath(): String {
        // A leading slash is added and runs of "/" or "\\" collapse to one, so "a\\b//c" becomes
        // "/a/b/c".
        val path = "/$path"
        val pattern = Pattern.compile("\\\\+|/+")
        val matcher = pattern.matcher(path)
        return matcher.replaceAll("/")
    }

    val isOpened: Boolean
        get() = fileReference != 0L

    @Throws(IOException::class)
    suspend fun open(): Any = withContext(Dispatchers.IO) { F2Fs.openFile(this@F2FsFile) }

    @Throws(IOException::class)
    override suspend fun pread(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Any =
        withContext(Dispatchers.IO) { F2Fs.pRead(this@F2FsFile, length, buffer, offset, fileOffset) }

    @Throws(IOException::class)
    override suspend fun pwrite(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Any =
        withContext(Dispatchers.IO) { F2Fs.pWrite(this@F2FsFile, length, buffer, offset, fileOffset) }

    /**
     * currentOffset is not advanced here, so tell does not reflect this read.
     */
    suspend fun read(buf: ByteArray): Any = withContext(Dispatchers.IO) { F2Fs.read(this@F2FsFile, buf) }

    @Throws(IOException::class)
    fun reopen(): Boolean {
        // Closing first releases the old native file and clears the reference.
        if (fileReference != 0L) close()
        try {
            getPath()
            // No file is looked up here, so the reference always ends up cleared.
            synchronized(F2Fs::class.java) {}
            fileReference = 0
            return false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun seek(offset: Long, seekOrigin: Int): Long {
        when (seekOrigin) {
            0 -> currentOffset = offset // from the start
            1 -> currentOffset += offset // from the current position
            // With fileSize 1000, seek(100, 2) gives 900.
            2 -> currentOffset = fileSize - offset // from the end
        }
        // The result is clamped into the range [0, fileSize], even for an unknown origin.
        if (currentOffset < 0) {
            currentOffset = 0
        }
        if (currentOffset > fileSize) {
            currentOffset = fileSize
        }
        return currentOffset
    }

    override fun setFileLength(newLength: Long): Boolean = true

    fun setPath(s: String) {
        this.path = s
    }

    fun tell(): Long = currentOffset

    suspend fun write(buf: ByteArray): Any = withContext(Dispatchers.IO) { F2Fs.write(this@F2FsFile, buf) }

    companion object

}
