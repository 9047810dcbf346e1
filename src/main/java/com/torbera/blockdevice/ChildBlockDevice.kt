/*
 * Exposes a window of another block device, starting at block lba and spanning up to blockCount
 * blocks, while sharing the parent's descriptor and block size. Block reads and writes are
 * delegated to child actions on the IO dispatcher. The byte-level helpers come from the
 * BlockDevice defaults.
 */
package com.torbera.blockdevice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class ChildBlockDevice constructor(device: BlockDevice, lba: Long = 0, private val blockCount: Long): BlockDevice {
    val device: BlockDevice
    val lba: Long

    final override val fd: Int

    final override val blockSize: Int

    /**
     * Clamped to the underlying device: with lba 100, blockCount 50 and a 120-block device, 100 +
     * 50 > 120, so blocks is 20.
     */
    override val blocks: Long
        get() {
            if(lba + blockCount > device.blocks)
                return device.blocks - lba
            return blockCount
        }
    override val size: Long
        get() = blocks * blockSize

    /**
     * A child at offset 10 inside a child at offset 100 ends up with lba 110 against the root, so
     * delegation is one level deep. The clamp in blocks then checks against the root's count, not
     * the intermediate child's.
     */
    init {
        // Nested children are flattened onto the root device with a combined offset
        if(device is ChildBlockDevice) {
            this.device = device.device
            this.lba = device.lba + lba
        } else {
            this.device = device
            this.lba = lba
        }
        fd = device.fd
        blockSize = device.blockSize
    }

    override suspend fun init() {}

    override suspend fun readBlocks(
        blockOffset: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): Boolean {
        return withContext(Dispatchers.IO) {
            ChildReadBlocksAction(
                this@ChildBlockDevice,
                blockOffset,
                buffer,
                length,
                offset
            ).execute()
        }
    }

    override suspend fun writeBlocks(
        blockOffset: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int
    ): Boolean {
        return withContext(Dispatchers.IO) {
            ChildWriteBlocksAction(
                this@ChildBlockDevice,
                blockOffset,
                buffer,
                length,
                offset
            ).execute()
        }
    }

}
