package com.torbera.filesystems.isofilereader

import java.io.ByteArrayOutputStream
import java.io.IOException
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem

/**
 * One file or directory of an image; path is relative to the image's root, with '/' separators.
 */
class GenericInternalIsoFile(private val item: ISimpleInArchiveItem) {
    /**
     * Entries are split on '/' when they are classified, so backslashes are turned into '/' here.
     */
    val path: String = item.path.replace('\\', '/')
    /**
     * An unknown size counts as 0.
     */
    val size: Long = item.size ?: 0
    val isDirectory: Boolean = item.isFolder

    // The whole file, unpacked into memory
    fun readBytes(): ByteArray {
        val bytes = ByteArrayOutputStream()
        val result = item.extractSlow(ISequentialOutStream { data ->
            bytes.write(data)
            // Returning the full length tells the library that every byte was taken.
            data.size
        })
        // Any result but OK throws, so a partial file is never returned.
        if (result != ExtractOperationResult.OK) throw IOException("Can not read $path: $result")
        return bytes.toByteArray()
    }
}
