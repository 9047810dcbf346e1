package com.torbera.filesystems.mssys.bytes

/**
 * Placeholders: the boot loaders' MBR boot code can't be copied here, so each is 440 bytes (0x0 to
 * the disk signature at 0x1B8) holding only its name.
 */
private fun placeholderBootCode(name: String) =
    "placeholder MBR boot code: $name".toByteArray(Charsets.US_ASCII).copyOf(0x1B8)

/**
 * 440 zero bytes.
 */
val MBR_ZERO_0x0 = ByteArray(0x1B8)
/**
 * copyOf pads each with zeros to 440 bytes, so it ends right before the disk signature at 0x1B8.
 */
val MBR_RUFUS_0x0 = placeholderBootCode("rufus")
val MBR_RUFUS_MSG_0x0 = placeholderBootCode("rufus message")
val MBR_WIN7_0x0 = placeholderBootCode("windows 7")
val MBR_SYSLINUX_0x0 = placeholderBootCode("syslinux")
val MBR_SYSLINUX_GPT_0x0 = placeholderBootCode("syslinux gpt")
val MBR_GRUB2_0x0 = placeholderBootCode("grub2")
val MBR_GRUB4DOS_0x0 = placeholderBootCode("grub4dos")
val MBR_REACTOS_0x0 = placeholderBootCode("reactos")
val MBR_KOLIBRI_0x0 = placeholderBootCode("kolibri")
