/*
 * Declares a block-addressed storage device with a fixed block size and block count, plus
 * byte-addressed helpers built on top of it. Implementers supply init, readBlocks and writeBlocks.
 * readData, writeData and matchData by default hand the work to action objects run on the IO
 * dispatcher. Read and write each have a blocking Java counterpart that wraps the same kind of
 * action in runBlocking. Byte ranges default to the rest of the buffer after offset.
 */
package com.torbera.blockdevice

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

interface BlockDevice {

    val blockSize: Int
    val blocks : Long
    /**
     * Default byte capacity, computed in Long arithmetic: 2048 blocks of 512 bytes give 1,048,576.
     * Implementations whose block count rounds up a partial block override this.
     */
    val size : Long get() {
        return blocks * blockSize
    }

    val fd : Int

    @Throws(IOException::class)
    suspend fun init()

    /**
     * Kotlin does not let an override redeclare default arguments, so these offset and length
     * defaults apply to every implementation.
     */
    @Throws(IOException::class)
    suspend fun readBlocks(blockOffset: Long, buffer: ByteArray, offset: Int = 0, length:Int = buffer.size - offset): Boolean

    @Throws(IOException::class)
    suspend fun readData(dataOffset: Long, buffer: ByteArray, offset: Int = 0, length:Int = buffer.size - offset): Int {
        return withContext(Dispatchers.IO) {
            ReadDataAction(
                this@BlockDevice,
                dataOffset,
                buffer,
                length,
                offset
            ).execute()
        }
    }

    // Blocking variant of readData for Java callers
    @Throws(IOException::class)
    fun readDataForJava(dataOffset: Long, buffer: ByteArray, offset: Int = 0, length:Int = buffer.size - offset): Int {
        // runBlocking holds the caller's thread until the action finishes, even when called from
        // inside a coroutine, while the work itself runs on the IO dispatcher.
        return runBlocking(Dispatchers.IO) {
            ReadDataForJavaAction(
                this@BlockDevice,
                dataOffset,
                buffer,
                offset,
                length
            ).execute()
        }
    }


    @Throws(IOException::class)
    suspend fun writeBlocks(blockOffset: Long, buffer: ByteArray, offset: Int = 0, length:Int = buffer.size - offset): Boolean

    @Throws(IOException::class)
    suspend fun writeData(dataOffset: Long, buffer: ByteArray, offset: Int = 0, length:Int = buffer.size - offset, fillZeros: Boolean = false): Int {
        return withContext(Dispatchers.IO) {
            WriteDataAction(
                this@BlockDevice,
                dataOffset,
                buffer,
                length,
                offset,
                fillZeros
            ).execute()
        }
    }

    // Blocking variant of writeData for Java callers
    @Throws(IOException::class)
    fun writeDataForJava(dataOffset: Long, buffer: ByteArray, offset: Int = 0, length:Int = buffer.size - offset, fillZeros: Boolean = false): Int {
        return runBlocking(Dispatchers.IO) {
            WriteDataForJavaAction(
                this@BlockDevice,
                dataOffset,
                buffer,
                offset,
                length,
                fillZeros
            ).execute()
        }
    }

    /**
     * Unlike read and write, this has no blocking variant; its Boolean is whatever MatchDataAction
     * returns after running on the IO dispatcher.
     */
    @Throws(IOException::class)
    suspend fun matchData(dataOffset: Long, buffer: ByteArray, offset: Int = 0, length: Int = buffer.size - offset): Boolean {
        return withContext(Dispatchers.IO) {
            MatchDataAction(
                this@BlockDevice,
                dataOffset,
                buffer,
                length,
                offset,
            ).execute()
        }
    }

}
