/*
 * Defines the file abstraction used by the image code: metadata, creation, listing, moving, and
 * offset-based reads and writes. It also has default methods built only on those members.
 * getAbsolutePath walks parent links up to the root. search resolves a separator-delimited path
 * one component at a time through searchThis and listFiles. Both rely on implementations keeping
 * isRoot, parent, name and isDirectory consistent.
 */
package com.torbera.filesystems.image

import java.io.Closeable

interface File : Closeable {

    companion object {
        private const val TAG = "File"
        val separator: String = java.io.File.separator
    }

    fun createdAt(): Long
    fun createDirectory(name: String): File
    fun createFile(name: String): File

    /**
     * Delete this file
     */
    fun delete()

    /**
     * Flush buffers
     */
    fun flush()

    /**
     * Absolute path based on parent files
     */
    fun getAbsolutePath(): String {
        // For example, a root's child "a" gives "/a", and its child "b" gives "/a" + separator +
        // "b"; a non-root file with no parent gives "".
        if (isRoot()) return "/"
        return this.parent?.let { parent ->
            if (parent.isRoot()) "/" + name
            else parent.getAbsolutePath() + separator + name
        } ?: ""
    }

    /**
     * Length of this file
     */
    var length: Long

    /**
     * Name of this file, contains extension
     */
    var name: String

    /**
     * Parent of this file, or null if it has none
     */
    val parent: File?

    fun isDirectory(): Boolean
    fun isRoot(): Boolean

    fun lastAccessed(): Long

    /**
     * Get file last modification time
     */
    fun lastModified(): Long

    fun list(): Array<String>
    fun listFiles(): Array<File>

    fun moveTo(destination: File)

    /**
     * The defaults read to the end of the buffer, e.g. a 512-byte buffer with offset 12 reads 500
     * bytes.
     */
    fun read(
        fileOffset: Long,
        buffer: ByteArray,
        offset: Int = 0,
        length: Int = buffer.size - offset
    )

    /**
     * Example from a root: "/a/b/" loses its leading and trailing separator to become "a/b"; "a"
     * is found among the children, must be a directory, and then searches "b" itself.
     */
    fun search(
        path: String
    ): File? {
        if (!isDirectory()) throw UnsupportedOperationException("This is a file!")
        //Elemental cases
        if (isRoot() && path == separator) {
            return this
        }
        var finalPath = if (isRoot()) {
            if (path.startsWith(separator)) {
                path.substring(1)
            } else {
                path
            }
        } else {
            path
        }
        if (finalPath.endsWith(separator)) {
            finalPath = finalPath.substring(0, finalPath.length - 1)
        }
        val indexOf = finalPath.indexOf(separator).let {
            // With no separator left, this is the last component, so the direct child is returned
            // or null.
            if (it < 0) return searchThis(finalPath)
            else it
        }
        val innerFile: String = finalPath.substring(indexOf + 1)
        return searchThis(finalPath.substring(0, indexOf))?.takeIf {
            it.isDirectory()
        }?.search(innerFile)

    }

    /**
     * Looks only at direct children and returns the first whose name matches exactly, or null.
     */
    fun searchThis(name: String): File? {
        return listFiles().firstOrNull {
            it.name == name
        }
    }

    fun write(
        fileOffset: Long,
        buffer: ByteArray,
        offset: Int = 0,
        length: Int = buffer.size - offset
    )
}
