/*
 * Serializes an object into a ByteBuffer; the array overload wraps the array and writes from
 * offset 0.
 */
package com.torbera.filesystems.utils

import java.nio.ByteBuffer

interface DataStructure {
    fun writeTo(buffer: ByteBuffer)

    fun writeTo(byteArray: ByteArray) {
        val buffer = ByteBuffer.wrap(byteArray)
        this.writeTo(buffer)
    }
}
