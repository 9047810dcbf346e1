package com.torbera.filesystems.fs.ntfs3g

import androidx.annotation.Keep
import fsbase.AbstractFsFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.regex.Pattern

@Keep
class NtfsFile : AbstractFsFile {
    var fileReference: Long = 0
    override var fileName: String = ""
    override var currentOffset: Long = 0
    override var fileSize: Long = 0
    var dateModified: Long = 0
    override var isDir: Boolean = false
    @JvmField
    var path: String = ""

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
            // The reference is cleared only when Ntfs.closeFile reports success, so a failed close
            // leaves isOpened true and a later close retries.
            if (Ntfs.closeFile(this)) {
                fileReference = 0
            }
        }
    }

    val parentFile: AbstractFsFile?
        get() {
            // Empty path or a top-level name gives null: "a/b" yields parent "a", while "a" yields
            // "".
            if (path.isEmpty()) return null
            val parent = path.substringBeforeLast("/", "")
            if (parent.isEmpty()) return null
            return NtfsFile(parent, true, parent, 0, 0, 0)
        }

    fun getPath(): String {
        val path = "/$path"
        // Slashes and backslashes in any run become a single slash after prefixing "/", so
        // "\\x//y" becomes "/x/y".
        val pattern = Pattern.compile("\\\\+|/+")
        val matcher = pattern.matcher(path)
        return matcher.replaceAll("/")
    }

    val isOpened: Boolean
        get() = fileReference != 0L

    @Throws(IOException::class)
    suspend fun open(): Any = withContext(Dispatchers.IO) { Ntfs.openFile(this@NtfsFile) }

    @Throws(IOException::class)
    override suspend fun pread(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Any =
        withContext(Dispatchers.IO) { Ntfs.pRead(this@NtfsFile, length, buffer, offset, fileOffset) }

    @Throws(IOException::class)
    override suspend fun pwrite(fileOffset: Long, buffer: ByteArray, offset: Int, length: Int): Any =
        withContext(Dispatchers.IO) { Ntfs.pWrite(this@NtfsFile, length, buffer, offset, fileOffset) }

    suspend fun read(buf: ByteArray): Any = withContext(Dispatchers.IO) { Ntfs.read(this@NtfsFile, buf) }

    @Throws(IOException::class)
    fun reopen(): Boolean {
        // If close fails the old reference stays set until it is overwritten below or cleared when
        // the lookup returns null.
        if (fileReference != 0L) close()
        try {
            // The lookup goes by normalized path, not by the old reference, so a renamed or
            // removed file gives null and leaves this object unopened.
            val ntfsFile = Ntfs.openFile(getPath())
            if (ntfsFile == null) {
                fileReference = 0
                return false
            }
            fileReference = ntfsFile.fileReference
            // Copies the fresh entry's fields over this object's; dateModified and currentOffset
            // keep their old values.
            path = ntfsFile.path
            fileName = ntfsFile.fileName
            fileSize = ntfsFile.fileSize
            isDir = ntfsFile.isDir
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Origins are 0 start, 1 current, 2 end; unknown origins only clamp. From the end the offset
     * is subtracted, so seek(4, 2) on a 10-byte file gives 6.
     */
    fun seek(offset: Long, seekOrigin: Int): Long {
        when (seekOrigin) {
            0 -> currentOffset = offset // from the start
            1 -> currentOffset += offset // from the current position
            2 -> currentOffset = fileSize - offset // from the end
        }
        // Clamped to 0..fileSize; seeking past the end stops at fileSize.
        if (currentOffset < 0) {
            currentOffset = 0
        }
        if (currentOffset > fileSize) {
            currentOffset = fileSize
        }
        return currentOffset
    }

    override fun setFileLength(newLength: Long): Boolean = Ntfs.setFileLength(this, newLength)

    fun setPath(s: String) {
        this.path = s
    }

    fun tell(): Long = currentOffset

    suspend fun write(buf: ByteArray): Any = withContext(Dispatchers.IO) { Ntfs.write(this@NtfsFile, buf) }

    companion object

}
