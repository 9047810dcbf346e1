/*
 * Gives partition tables a common shape, with each entry a start LBA and block count. Factory.read
 * asks the registered Creators in registration order and returns the first non-null table, or null
 * when none recognises the device.
 */
package com.torbera.filesystems.pt

import com.torbera.blockdevice.BlockDevice

interface PartitionTable {

    interface Entry{
        val lba : Long
        val blocks : Long
        class Simple(override val lba: Long, override val blocks: Long) : Entry
    }
    interface Creator{
        suspend fun read(blockDevice: BlockDevice) : PartitionTable?
    }
    val entries: List<Entry>

    companion object Factory{
        private val partitionTables = ArrayList<Creator>()

        suspend fun read(blockDevice: BlockDevice) : PartitionTable?{
            for(creator in partitionTables){
                val table = creator.read(blockDevice)
                if(table!=null) return table
            }
            return null
        }

        @Synchronized
        fun register(creator: Creator){
            partitionTables += creator
        }
    }
}
