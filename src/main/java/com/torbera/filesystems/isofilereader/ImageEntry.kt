/*
 * Pairs an image path with the kind it was classified as, and lets kinds match loosely.
 */
package com.torbera.filesystems.isofilereader

data class ImageEntry(
    val path: String,
    val type: Type
) {
    enum class Type {
        NONE,
        CFG, CONF, TXT_CFG, SYSLINUX_CFG, OLD_MENU_C32, OLD_VESAMENU_C32,
        GRUB_CFG, MENU_CFG, GRUB_NORMAL_MOD,
        LDLINUX_SYS, MD5_SUM,
        REACtOS, EFI_IMG,
        WININST, WINPE_TXTSETUP,
        ISOLINUX_BIN;

        /**
         * The match is one-way: TXT_CFG also matches SYSLINUX_CFG, and the four specific config
         * kinds also match CFG.
         */
        fun matches(other: Type)
            = this == other || (this == TXT_CFG && other == SYSLINUX_CFG) ||
                ((this == GRUB_CFG || this == MENU_CFG || this == SYSLINUX_CFG || this == TXT_CFG)
                        && other == CFG)
    }
}
