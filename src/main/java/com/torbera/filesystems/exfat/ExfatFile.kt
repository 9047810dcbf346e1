package com.torbera.filesystems.exfat

import com.torbera.filesystems.Manager
import com.torbera.filesystems.fs.FsFile
import java.io.IOException

/**
 * A file or folder of an ExfatOp volume, named by its path; writes go to the library, close
 * flushes and releases the file.
 */
class ExfatFile(
    private val fsOps: ExfatOp,
    override var path: String,
    override var name: String,
    override var isDir: Boolean,
    override var size: Long
) : FsFile() {

    override var fileReference: Long = 0

    /**
     * Only checks that the volume is mounted; a folder can never be opened.
     */
    override fun open(): Boolean = fsOps.mounted && !isDir

    override fun read(buf: ByteArray, siz: Int, off: Long): Int =
        throw IOException("the exFAT library reads no files")

    override fun write(buf: ByteArray, siz: Int, off: Long): Int {
        val written = Manager.getInstance().exfatWriteFile(fsOps.transactor, path, buf, siz, off)
        // A negative result is the library's error code.
        if (written < 0) throw IOException("Can not write $path: $written")
        // A write past the end grows the size: 100 bytes written at offset 4096 into a 1000-byte
        // file give 4196.
        size = maxOf(size, off + written)
        return written
    }

    override fun close() {
        // There is nothing to flush for a folder or after the volume is unmounted.
        if (isDir || !fsOps.mounted) return
        // Flushed before it is released, so the written data reaches the drive.
        Manager.getInstance().exfatFlushFile(fsOps.transactor, path)
        Manager.getInstance().exfatReleaseFile(fsOps.transactor, path)
    }
}
