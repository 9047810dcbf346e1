package com.torbera.blockdevice

/**
 * Block access of a ChildBlockDevice: block numbers move by its lba onto the root device, and a
 * range past the child's (clamped) end is refused.
 */
internal class ChildReadBlocksAction(
    private val child: ChildBlockDevice, private val blockOffset: Long, private val buffer: ByteArray,
    private val length: Int, private val offset: Int
) {
    suspend fun execute(): Boolean {
        // fits checks against the child's own blocks, so a range cannot spill past its end onto
        // the root device.
        if (!child.fits(blockOffset, length)) return false
        return child.device.readBlocks(child.lba + blockOffset, buffer, offset, length)
    }
}

internal class ChildWriteBlocksAction(
    private val child: ChildBlockDevice, private val blockOffset: Long, private val buffer: ByteArray,
    private val length: Int, private val offset: Int
) {
    suspend fun execute(): Boolean {
        // Same bound as for reads, before lba is added.
        if (!child.fits(blockOffset, length)) return false
        return child.device.writeBlocks(child.lba + blockOffset, buffer, offset, length)
    }
}
