package com.torbera.filesystems.isofilereader

/**
 * A directory of the image that holds Windows PE setup files (txtsetup.sif, ntdetect.com,
 * setupldr.bin), with the ones found.
 */
class WinPe(val directory: String) {
    /**
     * Lower-case names; a set, so a name seen twice counts once.
     */
    val files = mutableSetOf<String>()
}
