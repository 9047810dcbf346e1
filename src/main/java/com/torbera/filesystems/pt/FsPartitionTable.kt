/*
 * Stands in for a partition table by treating the whole device as one entry that starts at LBA 0
 * and covers every block; its reader never returns null.
 */
package com.torbera.filesystems.pt

import com.torbera.blockdevice.BlockDevice

class FsPartitionTable private constructor(blockDevice: BlockDevice) : PartitionTable {
    override val entries : List<PartitionTable.Entry.Simple>

    init {
        entries = listOf(PartitionTable.Entry.Simple(0, blockDevice.blocks))
    }
    companion object : PartitionTable.Creator {
        override suspend fun read(blockDevice: BlockDevice): FsPartitionTable {
            return FsPartitionTable(blockDevice)
        }

    }
}
