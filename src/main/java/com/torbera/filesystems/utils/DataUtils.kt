/*
 * Provides size constants and small helpers for fixed-width and NUL-terminated ASCII fields in
 * ByteBuffers, byte-pattern search and MIME lookup by file extension.
 */
package com.torbera.filesystems.utils

import android.webkit.MimeTypeMap
import java.nio.ByteBuffer
import kotlin.text.Charsets

const val KB = 1024
const val MB = KB * KB
const val GB = MB * KB
/**
 * TB is a Long because 1024 GB exceeds Int.MAX_VALUE.
 */
const val TB = GB * KB.toLong()

/**
 * Consumes exactly size bytes and trims trailing NULs; NULs in the middle stay.
 */
fun ByteBuffer.getFixedString(size: Int): String =
    ByteArray(size).also { get(it) }.toString(Charsets.US_ASCII).trimEnd('\u0000')

fun ByteBuffer.getNullTerminatedString(): String {
    var string = ""
    while (true) {
        val char = get()
        if (char.toInt() == 0) break // 0 is the null-terminator `\0`, which is ASCII zero.
        string += char.toInt().toChar()
    }
    return string
}

fun getMimeType(url: String?): String {
    var type: String? = null
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    if (extension != null) {
        val mime = MimeTypeMap.getSingleton()
        type = mime.getMimeTypeFromExtension(extension)
    }
    return type ?: "*/*"
}


/**
 * Returns the first match or -1; a pattern longer than the array gives an empty range and
 * therefore -1.
 */
fun ByteArray.indexOfBytes(bytes: ByteArray): Int {
    val end = size - bytes.size
    return (0..end).firstOrNull { this.matchAt(it, bytes) } ?: -1
}

fun ByteArray.matchAt(index: Int, bytes: ByteArray): Boolean {
    val count = bytes.size
    repeat(count) {
        if (this[index + it] != bytes[it]) return false
    }
    return true
}

/**
 * Always writes exactly size bytes: "AB" with size 4 becomes 41 42 00 00, and longer strings are
 * cut.
 */
fun ByteBuffer.putFixedString(string: String, size: Int) {
    val bytes = string.toByteArray(Charsets.US_ASCII)
    if (bytes.size >= size) {
        put(bytes, 0, size)
    } else {
        put(bytes)
        put(ByteArray(size - bytes.size))
    }
}

fun ByteBuffer.putNullTerminatedString(string: String) {
    val bytes = string.toByteArray(Charsets.US_ASCII)
    put(bytes)
    put(0.toByte()) // `0.toByte()` is ASCII zero.
}
