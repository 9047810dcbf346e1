package com.torbera.filesystems.mssys.bytes

object BrNtfs {
    // The jump over the BIOS parameter block and the OEM name "NTFS    "
    val BR_NTFS_0x0 = byteArrayOf(0xEB.toByte(), 0x52, 0x90.toByte()) + "NTFS    ".toByteArray(Charsets.US_ASCII)

    // Placeholder: the NTFS boot code (0x54 to the boot mark) can't be copied here
    val BR_NTFS_0x54 = "placeholder NTFS boot code".toByteArray(Charsets.US_ASCII).copyOf(0x1FE - 0x54)
}
