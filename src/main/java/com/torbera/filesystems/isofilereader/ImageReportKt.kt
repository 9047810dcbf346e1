@file:JvmName("ImageReportKt")

package com.torbera.filesystems.isofilereader

import com.torbera.filesystems.utils.Architecture

private const val KOLIBRI_NAME = "kolibri.img"

private const val MAIN_SYSLINUX_CFG = "syslinux.cfg"
private const val LDLINUX_NAME = "ldlinux.sys"
private const val LDLINUX_C32_NAME = "ldlinux.c32"
private const val MENU_CFG_NAME = "menu.cfg"
private const val TXT_CFG_NAME = "txt.cfg"
private const val OLD_MENU_C32_NAME = "menu.c32"
private const val OLD_VESAMENU_C32_NAME = "vesamenu.c32"
private const val EFI_DIRNAME = "efi/boot"

// minimum characteristic file size
private const val OLD_MENU_C32_THRESHOLD = 53500
/**
 * Files named menu.c32 or vesamenu.c32 at or above these sizes are treated as the older syslinux
 * modules.
 */
private const val OLD_VESAMENU_C32_THRESHOLD = 148000

private const val BOOTMGR_NAME = "bootmgr"
private const val BOOTMGR_EFI_NAME = "bootmgr.efi"
private const val SOURCES_DIR = "sources"
private const val GRUB_NORMAL_MOD_PATH = "boot/grub/i386-pc/normal.mod"
private const val GRLDR_NAME = "grldr"
private const val CASPER_DIRNAME = "casper"
private const val MANJARO_MARKER = ".miso" //Manjaro marker file
private const val REACTOS_NAME = "setupldr.sys"
private const val POP_OS_NAME = "pop-os" //Pop!_OS marker
private const val PE_TXTSETUP = "txtsetup.sif"

//offset of bootrecord magic number that follows normal MBR/EBR
private const val BR_MAGIC_OFFSET = 510L

//WIM image header identifier
val WIM_MAGIC = byteArrayOf(77, 83, 87, 73, 77, 0, 0, 0)
/**
 * The 0x55 0xAA signature expected at BR_MAGIC_OFFSET, bytes 510 and 511 of a 512-byte boot
 * record.
 */
val BR_MAGIC_BYTES = byteArrayOf(0x55.toByte(), 0xAA.toByte())

/**
 * Keeps only printable ASCII 0x20 to 0x7E plus line feed and carriage return, so "Ünï" becomes
 * "n".
 */
fun removeNonWindowsCharacters(input: String) = input.replace(Regex("[^\\x20-\\x7E\\x0A\\x0D]"), "")

internal val SYSLINUX_CFG_NAMES = arrayOf(MAIN_SYSLINUX_CFG, TXT_CFG_NAME, "isolinux.cfg", "extlinux.conf", "live.cfg")
internal val GRUB_CFG_NAMES = arrayOf("grub.cfg", "loopback.cfg")
internal val MD5SUM_NAMES = arrayOf("MD5SUMS", "md5sum.txt")
/**
 * Lazy match for names like "efiboot.img"; as an unanchored pattern it also matches inside longer
 * names.
 */
internal val EFI_IMG_REGEX = Regex("efi.*?\\.img")
//EFI boot loader file names by architecture
val EFI_BOOT_NAMES = mapOf(
    "boot.efi" to Architecture.IA32,
    "bootia32.efi" to Architecture.IA32,
    "bootia64.efi" to Architecture.IA64,
    "bootx64.efi" to Architecture.X64,
    "bootarm.efi" to Architecture.ARM,
    "bootaa64.efi" to Architecture.ARM64,
    "bootebc.efi" to Architecture.EBC,
    "bootriscv32.efi" to Architecture.RV32,
    "bootriscv64.efi" to Architecture.RV64,
    "bootriscv128.efi" to Architecture.RV128
)
internal val WININST_NAMES = arrayOf("install.wim", "install.esd", "install.swm")
internal val PE_FILE_NAMES = arrayOf(PE_TXTSETUP, "ntdetect.com", "setupldr.bin")
internal val ISOLINUX_BIN_NAMES = arrayOf("isolinux.bin", "boot.bin")
/**
 * Full paths rather than file names, unlike the other name lists.
 */
internal val ISOLINUX_CFG_NAMES = arrayOf("boot/i386/loader/isolinux.cfg", "boot/x86_64/loader/isolinux.cfg")
