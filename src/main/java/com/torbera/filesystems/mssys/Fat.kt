package com.torbera.filesystems.mssys

// The file-system type strings of the FAT boot records: at 0x36 for FAT12 and FAT16, at 0x52 for
// FAT32 (findFsOffset subtracts these offsets)
val FAT12_MAGIC_BYTES = "FAT12   ".toByteArray(Charsets.US_ASCII)

/**
 * Eight bytes, padded with spaces to the field's width.
 */
val FAT16_MAGIC_BYTES = "FAT16   ".toByteArray(Charsets.US_ASCII)

val FAT32_MAGIC_BYTES = "FAT32   ".toByteArray(Charsets.US_ASCII)
