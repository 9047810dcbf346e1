/*
 * Reads and writes GUID partition tables. read requires a protective MBR entry in block 0, then
 * tries the header at LBA 1 and falls back to the last block. readHeader checks the signature,
 * size, own LBA and both CRC32 values before turning the entry array into Entry objects. writeTo
 * lets MbrPartitionTable write the protective MBR and disk GUID, reads that GUID back, then writes
 * one entry array twice, with two headers that name each other. The UUID helpers convert to and
 * from the mixed-endian GUID layout used on disk.
 */
package com.torbera.filesystems.pt

import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.isofilereader.ImageReport
import com.torbera.filesystems.mssys.GPT_DISK_GUID_OFFSET
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

/**
 * The first three fields go little-endian and the last eight bytes go as stored, so
 * c12a7328-f81f-11d2-ba4b-00a0c93ec93b becomes 28 73 2a c1 1f f8 d2 11 ba 4b 00 a0 c9 3e c9 3b.
 */
fun UUID.toByteArray() : ByteArray{
    val uuidBuffer = ByteBuffer.allocate(16)
    uuidBuffer.order(ByteOrder.LITTLE_ENDIAN)
    uuidBuffer.putInt(((this.mostSignificantBits ushr 32) and 0xFFFFFFFFL).toInt())
    uuidBuffer.putShort(((this.mostSignificantBits ushr 16) and 0xFFFFL).toInt().toShort())
    uuidBuffer.putShort((this.mostSignificantBits and 0xFFFFL).toInt().toShort())
    uuidBuffer.order(ByteOrder.BIG_ENDIAN)
    uuidBuffer.putLong(this.leastSignificantBits)
    return uuidBuffer.array()
}
/**
 * Inverse of toByteArray over the first 16 bytes; each little-endian field is masked so sign
 * extension cannot reach the higher bits.
 */
internal fun uuidFromByteArray(byteArray: ByteArray): UUID {
    val uuidBuffer = ByteBuffer.wrap(byteArray)
    uuidBuffer.order(ByteOrder.LITTLE_ENDIAN)
    val mostSigValue = ((uuidBuffer.int.toLong() and 0xFFFFFFFFL) shl 32) or
            ((uuidBuffer.short.toLong() and 0xFFFFL) shl 16) or
            (uuidBuffer.short.toLong() and 0xFFFFL)
    uuidBuffer.order(ByteOrder.BIG_ENDIAN)
    val leastSigValue = uuidBuffer.long
    return UUID(mostSigValue, leastSigValue)
}

/**
 * A GUID partition table: a protective MBR in block 0, the header in block 1 followed by the entry
 * array, and a backup of both at the end of the device (entries, then the header in the last block).
 */
class GuidPartitionTable(
    var partitionEntries: MutableList<Entry> = arrayListOf()
) : PartitionTable {
    override val entries: List<Entry>
        get() = partitionEntries

    companion object : PartitionTable.Creator {
        private val signature = "EFI PART".toByteArray(Charsets.US_ASCII)
        private const val REVISION = 0x00010000
        private const val HEADER_SIZE = 92
        private const val ENTRY_COUNT = 128
        private const val ENTRY_SIZE = 128

        // Blocks that hold the 128 entries of 128 bytes: 32 with 512-byte blocks, 4 with 4096
        fun getEntryBlockCount(blockDevice: BlockDevice): Long =
            ((ENTRY_COUNT * ENTRY_SIZE + blockDevice.blockSize - 1) / blockDevice.blockSize).toLong()

        /**
         * Null when block 0 is not a protective MBR (type 0xEE). When the primary header or its
         * entries fail their CRC32 the backup in the last block is read; when both fail the device
         * is refused with UnsupportedPartitionTableException.
         */
        override suspend fun read(blockDevice: BlockDevice): GuidPartitionTable? {
            val mbr = ByteArray(512)
            blockDevice.readData(0, mbr)
            // The type byte sits at offset 4 of each 16-byte entry, so the bytes checked are 450,
            // 466, 482 and 498.
            val protective = mbr[510] == 0x55.toByte() && mbr[511] == 0xAA.toByte() &&
                    (0..3).any { mbr[446 + it * 16 + 4] == MbrPartitionTable.Entry.Type.EFI_GPT.code.toByte() }
            if (!protective) return null
            // The backup in the last block is read only when the primary at LBA 1 fails a check.
            return readHeader(blockDevice, 1) ?: readHeader(blockDevice, blockDevice.blocks - 1)
                ?: throw UnsupportedPartitionTableException()
        }

        /**
         * Returns null on any failed check so that read can try the other copy. Fields are
         * little-endian at fixed offsets: 12 size, 16 CRC, 24 own LBA, 72 array LBA, 80 count, 84
         * entry size, 88 array CRC.
         */
        private suspend fun readHeader(blockDevice: BlockDevice, lba: Long): GuidPartitionTable? {
            val header = ByteBuffer.wrap(ByteArray(blockDevice.blockSize)).order(ByteOrder.LITTLE_ENDIAN)
            blockDevice.readBlocks(lba, header.array())
            val headerSize = header.getInt(12)
            // Each copy must name the block it was read from, and its stated size must lie between
            // 92 bytes and one block.
            if (!header.array().copyOfRange(0, 8).contentEquals(signature) ||
                headerSize < HEADER_SIZE || headerSize > blockDevice.blockSize ||
                header.getLong(24) != lba
            ) return null
            // The CRC is taken with its own field zeroed, so it is computed on a copy and compared
            // with the stored value.
            val crcCopy = header.array().copyOf(headerSize)
            ByteBuffer.wrap(crcCopy).order(ByteOrder.LITTLE_ENDIAN).putInt(16, 0)
            if (crc32(crcCopy) != header.getInt(16)) return null
            val entryCount = header.getInt(80)
            val entrySize = header.getInt(84)
            // Caps the array at 1 MiB before allocating; the usual 128 entries of 128 bytes take
            // 16384 bytes. Entries smaller than 128 bytes could not hold what Entry.read consumes.
            if (entryCount < 0 || entrySize < ENTRY_SIZE || entryCount.toLong() * entrySize > 1024 * 1024) return null
            val array = ByteArray(entryCount * entrySize)
            blockDevice.readData(header.getLong(72) * blockDevice.blockSize, array)
            if (crc32(array) != header.getInt(88)) return null
            val table = GuidPartitionTable()
            val buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until entryCount) {
                // Setting the position for each slot skips any bytes beyond the 128 that
                // Entry.read consumes.
                val entry = Entry.read(buffer.position(i * entrySize))
                // Slots with a zero type GUID are dropped; types no constant lists are kept as
                // UNKNOWN, and array order is preserved.
                if (entry.type != Entry.Type.UNUSED) table.partitionEntries += entry
            }
            return table
        }

        /**
         * The unsigned CRC32 is reinterpreted as an Int so it compares directly with getInt
         * values.
         */
        private fun crc32(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toInt()
    }

    /**
     * Writes the protective MBR (boot code chosen from imageReport as MbrPartitionTable does, and the
     * disk GUID), then the primary header and entries and their backup at the end of the device.
     */
    suspend fun writeTo(blockDevice: BlockDevice, useUefiMBR: Boolean = false, imageReport: ImageReport? = null) {
        val blockSize = blockDevice.blockSize
        val lastLba = blockDevice.blocks - 1
        val entryBlocks = getEntryBlockCount(blockDevice)
        // Writes a single protective entry of type 0xEE starting at LBA 1 (CHS sector 2), with its
        // size capped at the 32-bit MBR limit. This call also zeroes the regions at the start and
        // end of the device.
        MbrPartitionTable(
            partitionEntries = mutableListOf(
                MbrPartitionTable.Entry(
                    0, Chs(0, 0, 2), MbrPartitionTable.Entry.Type.EFI_GPT, Chs.fromLba(lastLba),
                    1, minOf(lastLba, 0xFFFFFFFFL)
                )
            )
        ).writeTo(blockDevice, PartitionStyle.PARTITION_STYLE_GPT, useUefiMBR, imageReport)
        // The protective MBR's writer has put the disk GUID into the primary header's place
        val diskGuid = ByteArray(16)
        blockDevice.readData(blockSize + GPT_DISK_GUID_OFFSET, diskGuid)

        // The buffer is sized in whole blocks and starts zero-filled, so slots without an entry
        // read back as UNUSED. Entries beyond the fixed count of 128 are not written.
        val array = ByteBuffer.allocate((entryBlocks * blockSize).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        partitionEntries.take(ENTRY_COUNT).forEachIndexed { i, entry ->
            entry.write(array.position(i * ENTRY_SIZE))
        }
        // The CRC covers exactly the 16384 bytes the header declares, not any block padding after
        // them.
        val arrayCrc = crc32(array.array().copyOf(ENTRY_COUNT * ENTRY_SIZE))
        // With 1000 blocks of 512 bytes, lastLba is 999 and entryBlocks is 32. The backup array
        // then fills blocks 967 to 998 and its header block 999, while the primary header is at 1
        // and its array at 2 to 33.
        val backupArrayLba = lastLba - entryBlocks
        val primary = header(blockSize, 1, lastLba, 2, entryBlocks, diskGuid, arrayCrc)
        val backup = header(blockSize, lastLba, 1, backupArrayLba, entryBlocks, diskGuid, arrayCrc)
        for ((offset, bytes) in listOf(
            blockSize.toLong() to primary, 2L * blockSize to array.array(),
            backupArrayLba * blockSize to array.array(), lastLba * blockSize to backup
        )) {
            // A short write throws IOException, and earlier writes are left in place; the primary
            // structures are written before the backup.
            if (blockDevice.writeData(offset, bytes) != bytes.size) throw IOException("Can not write on device")
        }
    }

    /**
     * Fields are put in GPT order with the CRC slot left at zero, then the CRC of the first 92
     * bytes is patched in at offset 16.
     */
    private fun header(
        blockSize: Int, myLba: Long, alternateLba: Long, arrayLba: Long, entryBlocks: Long,
        diskGuid: ByteArray, arrayCrc: Int
    ): ByteArray {
        val lastLba = maxOf(myLba, alternateLba)
        val header = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN)
        // Usable blocks lie between the two arrays. On the 1000-block example maxOf gives 999, so
        // the range is 34 to 966.
        header.put(signature).putInt(REVISION).putInt(HEADER_SIZE).putInt(0).putInt(0)
            .putLong(myLba).putLong(alternateLba)
            .putLong(2 + entryBlocks).putLong(lastLba - 1 - entryBlocks)
            .put(diskGuid).putLong(arrayLba).putInt(ENTRY_COUNT).putInt(ENTRY_SIZE).putInt(arrayCrc)
        header.putInt(16, crc32(header.array().copyOf(HEADER_SIZE)))
        return header.array()
    }

    /**
     * One entry of the array: type, unique GUID, first and last LBA (inclusive), attribute bits and a
     * name of up to 36 UTF-16 characters.
     */
    class Entry(
        var type: Type,
        var uniqueGuid: UUID,
        var firstLba: Long,
        var lastLba: Long,
        var attributes: Long,
        var name: String
    ) : PartitionTable.Entry {
        override val lba: Long
            get() = firstLba
        /**
         * The range is inclusive, so LBAs 34 to 966 give 933 blocks.
         */
        override val blocks: Long
            get() = lastLba - firstLba + 1

        /**
         * Writes 56 bytes of fixed fields, then at most 36 UTF-16 units, which take 72 bytes. The
         * zeroed buffer supplies the rest of the 128-byte slot as padding.
         */
        internal fun write(buffer: ByteBuffer) {
            buffer.put(type.guid.toByteArray()).put(uniqueGuid.toByteArray())
                .putLong(firstLba).putLong(lastLba).putLong(attributes)
                .put(name.take(36).toByteArray(Charsets.UTF_16LE))
        }

        internal companion object {
            /**
             * Consumes exactly 128 bytes from the buffer's position; trailing NUL characters are
             * trimmed off the name.
             */
            fun read(buffer: ByteBuffer): Entry {
                val guids = ByteArray(32).also { buffer.get(it) }
                val firstLba = buffer.long
                val lastLba = buffer.long
                val attributes = buffer.long
                val name = ByteArray(72).also { buffer.get(it) }
                return Entry(
                    Type.valueOf(uuidFromByteArray(guids.copyOf(16))),
                    uuidFromByteArray(guids.copyOfRange(16, 32)),
                    firstLba, lastLba, attributes,
                    String(name, Charsets.UTF_16LE).trimEnd('\u0000')
                )
            }
        }

        enum class Type(val guid: UUID) {
            UNUSED(UUID(0, 0)),
            /**
             * A type this enum doesn't list; it is written back as the unused type.
             */
            UNKNOWN(UUID(0, 0)),
            EFI_SYSTEM_PARTITION(UUID.fromString("c12a7328-f81f-11d2-ba4b-00a0c93ec93b")),
            MICROSOFT_BASIC_DATA_PARTITION(UUID.fromString("ebd0a0a2-b9e5-4433-87c0-68b6b72699c7"));

            companion object {
                /**
                 * UNUSED and UNKNOWN share the zero GUID. UNUSED comes first in the list, so
                 * UNKNOWN is returned only for GUIDs that no constant lists.
                 */
                fun valueOf(guid: UUID) = entries.firstOrNull { it.guid == guid } ?: UNKNOWN
            }
        }
    }
}
