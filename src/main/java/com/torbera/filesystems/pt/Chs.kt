package com.torbera.filesystems.pt

/**
 * A cylinder/head/sector address as the MBR entries hold it (see getChs and putChs in
 * MbrPartitionTable.kt). Sectors count from 1.
 */
data class Chs(val cylinder: Int, val head: Int, val sector: Int) {
    companion object {
        private const val HEADS = 255
        private const val SECTORS = 63
        private const val MAX_CYLINDER = 1023

        /**
         * The address of lba for 255 heads and 63 sectors a track. An LBA past cylinder 1023 gets
         * the capped address 1023/254/63 (bytes FE FF FF).
         */
        fun fromLba(lba: Long): Chs {
            // 255 * 63 = 16,065 sectors a cylinder; LBA 16,128 gives cylinder 1, head 1, sector 1.
            val cylinder = lba / (HEADS * SECTORS)
            // Any LBA of 1024 * 16,065 = 16,450,560 or more gets the capped address.
            if (cylinder > MAX_CYLINDER) return Chs(MAX_CYLINDER, HEADS - 1, SECTORS)
            return Chs(cylinder.toInt(), ((lba / SECTORS) % HEADS).toInt(), (lba % SECTORS).toInt() + 1)
        }
    }
}
