package com.torbera.filesystems.isofilereader

import android.app.Application
import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.UriRandomAccess
import com.torbera.filesystems.image.Syslinux
import com.torbera.filesystems.utils.Architecture
import de.waldheinz.fs.FsDirectory
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.util.FileDisk
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope

private const val KOLIBRI_NAME = "kolibri.img"

private const val MAIN_SYSLINUX_CFG = "syslinux.cfg"
private const val LDLINUX_NAME = "ldlinux.sys"
private const val LDLINUX_C32_NAME = "ldlinux.c32"
private const val MENU_CFG_NAME = "menu.cfg"
private const val TXT_CFG_NAME = "txt.cfg"
private const val OLD_MENU_C32_NAME = "menu.c32"
private const val OLD_VESAMENU_C32_NAME = "vesamenu.c32"
/**
 * Compared with lower-cased directories, and split on '/' to walk a FAT image.
 */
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
/**
 * Compared with the whole lower-cased path, so only this location counts.
 */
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

/**
 * Entry names are lower-cased before they are compared, so these must be lower case.
 */
internal val SYSLINUX_CFG_NAMES = arrayOf(MAIN_SYSLINUX_CFG, TXT_CFG_NAME, "isolinux.cfg", "extlinux.conf", "live.cfg")
internal val GRUB_CFG_NAMES = arrayOf("grub.cfg", "loopback.cfg")
/**
 * Upper case, so unlike the other lists these are compared ignoring case.
 */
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
/**
 * These count only directly inside the top-level sources directory.
 */
internal val WININST_NAMES = arrayOf("install.wim", "install.esd", "install.swm")
/**
 * Grouped by the directory they lie in, one WinPe per directory.
 */
internal val PE_FILE_NAMES = arrayOf(PE_TXTSETUP, "ntdetect.com", "setupldr.bin")
internal val ISOLINUX_BIN_NAMES = arrayOf("isolinux.bin", "boot.bin")
/**
 * Full paths rather than file names, unlike the other name lists.
 */
internal val ISOLINUX_CFG_NAMES = arrayOf("boot/i386/loader/isolinux.cfg", "boot/x86_64/loader/isolinux.cfg")

// ISO 9660 primary volume descriptor: sector 16, type 1, "CD001", the 32-character label at 40
private const val ISO_PVD_OFFSET = 0x8000L
/**
 * Six bytes: the descriptor type 1, then the standard identifier.
 */
private val ISO_PVD_MAGIC = byteArrayOf(1) + "CD001".toByteArray(Charsets.US_ASCII)
private const val ISO_LABEL_OFFSET = 40
private const val ISO_LABEL_LENGTH = 32

/**
 * 4,294,967,296 bytes, one more than the largest FAT32 file.
 */
private const val FOUR_GIB = 4L * 1024 * 1024 * 1024

// normal.mod holds the format string of its banner followed by the version string
private val GRUB_VERSION_FORMAT = "GRUB  version %s\u0000".toByteArray(Charsets.US_ASCII)

// In txtsetup.sif, the load option of a Windows PE that boots from a minint directory
private const val MININT_OPTION = "/minint"

/**
 * Any failure, a file too short for readFully included, gives null, which callers treat as no
 * match.
 */
private fun RandomAccessFile.readAt(position: Long, length: Int): ByteArray? = try {
    ByteArray(length).also {
        seek(position)
        readFully(it)
    }
} catch (e: Exception) {
    null
}

/**
 * Index of the first match, or -1; a sequence longer than the array gives an empty range and so
 * -1. For example [1,2,3,2,3] and [2,3] give 1.
 */
private fun ByteArray.indexOf(sequence: ByteArray): Int =
    (0..size - sequence.size).firstOrNull { start -> sequence.indices.all { this[start + it] == sequence[it] } } ?: -1

/**
 * The label of the ISO 9660 primary volume descriptor, "" when there is none.
 */
class IsoLabelReader(private val rawIso: RandomAccessFile) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // 72 bytes from 0x8000; an image shorter than that has no label.
        val descriptor = rawIso.readAt(ISO_PVD_OFFSET, ISO_LABEL_OFFSET + ISO_LABEL_LENGTH) ?: return ""
        if (!descriptor.copyOf(ISO_PVD_MAGIC.size).contentEquals(ISO_PVD_MAGIC)) return ""
        // ISO 9660 pads the label with spaces, which trim removes.
        return String(descriptor, ISO_LABEL_OFFSET, ISO_LABEL_LENGTH, Charsets.US_ASCII).trim()
    }
}

/**
 * A boot record magic at 510 makes the image bootable when written as it is; also notes whether it
 * is an ISO 9660 image or a WIM file.
 */
class BootableImageAnalysis(private val report: ImageReport, private val rawIso: RandomAccessFile) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed read gives null, which "== true" turns into false.
        report.isBootableImg = rawIso.readAt(BR_MAGIC_OFFSET, BR_MAGIC_BYTES.size)?.contentEquals(BR_MAGIC_BYTES) == true
        report.isWinImg = rawIso.readAt(0, WIM_MAGIC.size)?.contentEquals(WIM_MAGIC) == true
        report.isIso = rawIso.readAt(ISO_PVD_OFFSET, ISO_PVD_MAGIC.size)?.contentEquals(ISO_PVD_MAGIC) == true
    }
}

/**
 * The grub version string that follows the banner's format string in normal.mod.
 */
class GrubNormalModAnalysis(private val report: ImageReport, private val buffer: ByteArray) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val index = buffer.indexOf(GRUB_VERSION_FORMAT)
        if (index < 0) return
        // Skips the NUL padding after the format string; only NULs to the end means no version.
        val start = (index + GRUB_VERSION_FORMAT.size until buffer.size).firstOrNull { buffer[it] != 0.toByte() } ?: return
        // The version ends at the next NUL, or at the buffer's end.
        val end = (start until buffer.size).firstOrNull { buffer[it] == 0.toByte() } ?: buffer.size
        report.grub2Version = removeNonWindowsCharacters(String(buffer, start, end - start, Charsets.US_ASCII))
    }
}

/**
 * Finds EFI boot loaders in efi/boot of an EFI system image (a FAT image inside the ISO).
 */
class EfiImgAnalysis(private val report: ImageReport, private val efiImgFile: File) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Opened read-only, as is the file system below.
        val disk = FileDisk(efiImgFile, true)
        try {
            val fs = FatFileSystem.read(disk, true)
            var directory: FsDirectory? = fs.root
            // Walks "efi" then "boot" ignoring case; a missing step leaves directory null and
            // nothing is found.
            for (part in EFI_DIRNAME.split('/')) {
                directory = directory?.firstOrNull { it.isDirectory && it.name.equals(part, ignoreCase = true) }?.directory
            }
            // Lower-cased to match the keys of EFI_BOOT_NAMES.
            if (directory?.any { it.isFile && it.name.lowercase() in EFI_BOOT_NAMES } == true) {
                report.hasEfiImgBootLoaders = true
            }
        } finally {
            // Closed even when the image is not FAT and read throws.
            disk.close()
        }
    }
}

/**
 * Classifies one entry of the image by its name, path and size, records it in the report, and reads
 * the entries whose content tells more (syslinux and grub versions, EFI images, txtsetup.sif).
 */
class ImageEntryAnalysis(private val report: ImageReport, private val entry: GenericInternalIsoFile) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Lower-cased for every comparison; the report keeps entry.path in its first case.
        val path = entry.path.lowercase()
        val name = path.substringAfterLast('/')
        // Empty for entries at the root. For example "EFI/BOOT/BOOTX64.EFI" gives directory
        // "efi/boot" and name "bootx64.efi".
        val directory = path.substringBeforeLast('/', "")
        if (entry.isDirectory) {
            if (name.startsWith(CASPER_DIRNAME) || name.contains(POP_OS_NAME)) report.usesCasper = true
            return
        }
        when {
            directory.isEmpty() && name == BOOTMGR_NAME -> report.hasBootmgr = true
            directory.isEmpty() && name == BOOTMGR_EFI_NAME -> report.hasBootmgrEfi = true
            directory.isEmpty() && name == GRLDR_NAME -> report.hasGrub4Dos = true
            name == KOLIBRI_NAME -> report.hasKolibri = true
            name == LDLINUX_C32_NAME -> report.hasLdlinuxC32 = true
            name == MANJARO_MARKER -> report.disableIso = true
            directory == EFI_DIRNAME && name in EFI_BOOT_NAMES -> {
                val architecture = EFI_BOOT_NAMES.getValue(name)
                // Each architecture is listed once.
                if (architecture !in report.regularEfiFiles) report.regularEfiFiles += architecture
            }
        }
        if (name in PE_FILE_NAMES) {
            val winPe = report.winPes.firstOrNull { it.directory == directory } ?: WinPe(directory).also { report.winPes += it }
            winPe.files += name
        }
        // Order decides: txt.cfg is TXT_CFG though it is also in SYSLINUX_CFG_NAMES, and named
        // .cfg files match before the general .cfg branch.
        val type = when {
            path == GRUB_NORMAL_MOD_PATH -> ImageEntry.Type.GRUB_NORMAL_MOD
            name == TXT_CFG_NAME -> ImageEntry.Type.TXT_CFG
            name == MENU_CFG_NAME -> ImageEntry.Type.MENU_CFG
            name in SYSLINUX_CFG_NAMES || path in ISOLINUX_CFG_NAMES -> ImageEntry.Type.SYSLINUX_CFG
            name in GRUB_CFG_NAMES -> ImageEntry.Type.GRUB_CFG
            name.endsWith(".cfg") -> ImageEntry.Type.CFG
            name.endsWith(".conf") -> ImageEntry.Type.CONF
            // A smaller menu.c32 or vesamenu.c32 matches no later branch and is not recorded.
            name == OLD_MENU_C32_NAME && entry.size >= OLD_MENU_C32_THRESHOLD -> ImageEntry.Type.OLD_MENU_C32
            name == OLD_VESAMENU_C32_NAME && entry.size >= OLD_VESAMENU_C32_THRESHOLD -> ImageEntry.Type.OLD_VESAMENU_C32
            name == LDLINUX_NAME -> ImageEntry.Type.LDLINUX_SYS
            MD5SUM_NAMES.any { it.equals(name, ignoreCase = true) } -> ImageEntry.Type.MD5_SUM
            name == REACTOS_NAME -> ImageEntry.Type.REACtOS
            EFI_IMG_REGEX.containsMatchIn(name) -> ImageEntry.Type.EFI_IMG
            directory == SOURCES_DIR && name in WININST_NAMES -> ImageEntry.Type.WININST
            name == PE_TXTSETUP -> ImageEntry.Type.WINPE_TXTSETUP
            name in ISOLINUX_BIN_NAMES -> ImageEntry.Type.ISOLINUX_BIN
            else -> return
        }
        val imageEntry = ImageEntry(entry.path, type)
        report.specialEntries += imageEntry
        when (type) {
            ImageEntry.Type.SYSLINUX_CFG -> {
                // The shortest path is the main configuration
                if (report.configEntry.let { it == null || it.path.length > entry.path.length }) report.configEntry = imageEntry
            }
            // The whole file is read into memory.
            ImageEntry.Type.GRUB_NORMAL_MOD -> report.analyzeGrubNormalMod(entry.readBytes())
            ImageEntry.Type.EFI_IMG -> {
                // FileDisk reads from a File, so the unpacked image is written to a temporary one.
                val efiImgFile = File.createTempFile("efi", ".img")
                try {
                    efiImgFile.writeBytes(entry.readBytes())
                    report.analyzeEfiImg(efiImgFile)
                } catch (e: Exception) {
                    // Not a FAT image: no EFI loaders found in it
                } finally {
                    // The temporary file is removed whether or not the image could be read.
                    efiImgFile.delete()
                }
            }
            ImageEntry.Type.LDLINUX_SYS, ImageEntry.Type.ISOLINUX_BIN -> {
                val (version, extra) = Syslinux.getSyslinuxVersion(entry.readBytes())
                // A version of 0 or less leaves the report as it was.
                if (version > 0) {
                    report.slVersion = version
                    report.slVersionExtra = extra
                    // The image's syslinux is not one that the app carries: its files are replaced
                    report.needsSyslinuxOverwrite = ImageReport.embeddedSlVersions.none { it.first == version }
                }
            }
            ImageEntry.Type.WINPE_TXTSETUP -> {
                // ISO-8859-1 maps every byte to one character, so any file decodes; "/minint"
                // matches anywhere, in any case.
                if (String(entry.readBytes(), Charsets.ISO_8859_1).contains(MININT_OPTION, ignoreCase = true)) report.usesMinint = true
            }
            else -> {}
        }
    }
}

/**
 * Opens the document as an image: its label and boot record, then every entry of the image, the
 * total unpacked size and whether a file of 4 GiB or more is there. Returns the reader and the
 * random-access file, both open; when the document is not an image both are closed and the error
 * is thrown.
 */
class DocumentImageOpener(
    private val application: Application,
    private val documentFile: DocumentFile,
    private val report: ImageReport
) : suspend (CoroutineScope) -> Pair<IsoFileReader, UriRandomAccess> {
    override suspend fun invoke(scope: CoroutineScope): Pair<IsoFileReader, UriRandomAccess> {
        val rawIso = UriRandomAccess(application, documentFile.uri, "r")
        try {
            report.label = report.readIsoLabel(rawIso)
            report.analyzeBootableImage(rawIso)
            val reader = IsoFileReader(rawIso)
            try {
                for (entry in reader.entries) {
                    report.analyzeImageEntry(entry)
                    if (!entry.isDirectory) {
                        // Directories add nothing to the unpacked size.
                        report.unPackSize += entry.size
                        if (entry.size >= FOUR_GIB) report.has4GbFile = true
                    }
                }
            } catch (e: Exception) {
                // The reader is closed here and rawIso by the outer catch, so nothing stays open
                // when the error is thrown.
                reader.close()
                throw e
            }
            // From here the caller owns both and must close them.
            return reader to rawIso
        } catch (e: Exception) {
            rawIso.close()
            throw e
        }
    }
}
