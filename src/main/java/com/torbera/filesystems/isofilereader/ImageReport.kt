/*
 * Collects what is learned about a disk image and derives its boot capabilities. analyzeImage
 * opens the document on the IO dispatcher, reads the label and boot record, then classifies each
 * entry, and entry analysis may call the normal.mod and EFI image steps; all of them write into
 * this one report. EmbeddedResources.init must run before an ldlinux.sys or isolinux.bin entry is
 * analyzed, because that step reads embeddedSlVersions.
 */
package com.torbera.filesystems.isofilereader

import android.app.Application
import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.torbera.blockdevice.UriRandomAccess
import com.torbera.filesystems.image.Syslinux
import com.torbera.filesystems.utils.Architecture
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageReport {

    var label = ""
    var isIso = false
        internal set
    var hasBootmgr = false
        internal set
    var hasBootmgrEfi = false
        internal set
    /**
     * Set by the .miso marker file, and makes isDdOnly true for an image with boot record magic
     * even when it is ISO 9660.
     */
    var disableIso = false
    var usesCasper = false
        internal set
    var usesMinint = false
        internal set
    var slVersion = 0
        internal set
    var slVersionExtra = ""
        internal set
    var grub2Version = ""
    /**
     * The SYSLINUX_CFG entry with the shortest path seen so far, or null when there is none.
     */
    var configEntry : ImageEntry? = null
    /**
     * Architectures of loaders found directly in efi/boot, each listed at most once.
     */
    val regularEfiFiles = mutableListOf<Architecture>()
    var isBootableImg = false
        internal set
    var unPackSize = 0L
        internal set
    var has4GbFile = false
    var hasLdlinuxC32 = false
        internal set
    var hasKolibri = false
        internal set
    var needsSyslinuxOverwrite = false
        internal set
    val winPes = mutableListOf<WinPe>()
    var hasEfiImgBootLoaders = false
        internal set
    var isWinImg = false
        internal set
    var hasGrub4Dos = false
        internal set
    val specialEntries = mutableListOf<ImageEntry>()

    // Each analysis step runs its block on the IO dispatcher
    suspend fun analyzeEfiImg(efiImgFile: File) {
        // The analysis object is passed as the coroutine block, so it runs on the IO dispatcher
        // and writes its findings back into this report.
        withContext(Dispatchers.IO, EfiImgAnalysis(this, efiImgFile))
    }

    suspend fun analyzeGrubNormalMod(buffer: ByteArray) {
        withContext(Dispatchers.IO, GrubNormalModAnalysis(this, buffer))
    }

    suspend fun analyzeImageEntry(entry: GenericInternalIsoFile) {
        withContext(Dispatchers.IO, ImageEntryAnalysis(this, entry))
    }

    suspend fun readIsoLabel(rawIso: RandomAccessFile): String =
        withContext(Dispatchers.IO, IsoLabelReader(rawIso))

    suspend fun analyzeBootableImage(rawIso: RandomAccessFile) {
        withContext(Dispatchers.IO, BootableImageAnalysis(this, rawIso))
    }

    /**
     * The caller owns both returned objects and must close them. Running it twice on one report
     * adds to unPackSize and the lists a second time.
     */
    suspend fun analyzeImage(application: Application, documentFile: DocumentFile): Pair<IsoFileReader, UriRandomAccess> =
        withContext(Dispatchers.IO, DocumentImageOpener(application, documentFile, this))

    val hasAnyBootmgr: Boolean
        get() = hasBootmgr || hasBootmgrEfi
    val hasEfiImg: Boolean
        get() = specialEntries.any { it.type == ImageEntry.Type.EFI_IMG }
    val hasGrub: Boolean
        get() = specialEntries.any { it.type == ImageEntry.Type.GRUB_NORMAL_MOD } || hasGrub4Dos
    val hasReact: Boolean
        get() = specialEntries.any { it.type == ImageEntry.Type.REACtOS }
    val hasWinPe: Boolean
        get() = winPes.isNotEmpty()
    val hasSyslinux: Boolean
        get() = slVersion != 0
    val hasWinist: Boolean
        get() = specialEntries.any { it.type == ImageEntry.Type.WININST }
    /**
     * The efi/boot prefix is compared without regard to case, but the syslinux.cfg ending is
     * compared with case.
     */
    val hasEfiSyslinux: Boolean
        get() = specialEntries.any {
            it.type == ImageEntry.Type.SYSLINUX_CFG
                    && it.path.startsWith("efi/boot", ignoreCase = true)
                    && it.path.endsWith("syslinux.cfg")
        }
    /**
     * For example, an image with both grldr and bootmgr has grub but counts as Windows, so it gets
     * no persistence.
     */
    val hasPersistence: Boolean
        get() = (hasSyslinux || hasGrub) && !hasWindows && !hasReact && !hasKolibri
    val hasWindows: Boolean
        get() = hasAnyBootmgr || usesMinint || hasWinPe
    val hasWinToGo: Boolean
        get() = hasAnyBootmgr && isEfiBootable() && hasWinist
    /**
     * Two loaders, such as bootx64.efi and bootia32.efi, make this false.
     */
    val hasWin7Efi: Boolean
        get() = regularEfiFiles.size == 1 && hasBootmgrEfi && hasWinist

    /**
     * For example, magic at 510 with no CD001 descriptor gives true, while a hybrid ISO is dd-only
     * only when disableIso is set.
     */
    fun isDdOnly() = isBootableImg && (!isIso || disableIso)
    fun isBiosBootable() = hasAnyBootmgr || hasSyslinux || hasWinPe || hasGrub || hasReact || hasKolibri
    fun isEfiBootable() = regularEfiFiles.isNotEmpty() || hasEfiImgBootLoaders || hasBootmgrEfi

    companion object EmbeddedResources {
        /**
         * Compared only by the first value of each pair, the version.
         */
        lateinit var embeddedSlVersions: Array<Pair<Int, String>>

        //loads the syslinux versions of the embedded ldlinux.sys assets
        fun init(context: Context) {
            // Each asset stream is read fully and closed.
            val assets = context.assets
            embeddedSlVersions = arrayOf(
                Syslinux.getSyslinuxVersion(assets.open("syslinux/ldlinux_v4.sys").use { it.readBytes() }),
                Syslinux.getSyslinuxVersion(assets.open("syslinux/ldlinux_v6.sys").use { it.readBytes() }),
            )
        }
    }
}
