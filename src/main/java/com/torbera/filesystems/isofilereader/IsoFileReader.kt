package com.torbera.filesystems.isofilereader

import com.torbera.blockdevice.UriRandomAccess
import com.torbera.commons.UriInStream
import java.io.Closeable
import net.sf.sevenzipjbinding.ArchiveFormat
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.SevenZipException

/**
 * The files and directories of an image, read by 7-Zip-JBinding through UriInStream: a UDF image
 * first (Windows images hold their files there), else ISO 9660. Throws SevenZipException when the
 * file is neither. The random-access file stays the caller's to close.
 */
class IsoFileReader(uriRandomAccess: UriRandomAccess) : Closeable {
    private val inArchive: IInArchive
    val entries: List<GenericInternalIsoFile>

    init {
        // The natives of this machine's platform: the class path holds those of several
        if (!SevenZip.isInitializedSuccessfully()) SevenZip.initSevenZipFromPlatformJAR(
            "Linux-" + if (System.getProperty("os.arch") in listOf("aarch64", "arm64")) "arm64" else "amd64"
        )
        val inStream = UriInStream(uriRandomAccess)
        inArchive = try {
            SevenZip.openInArchive(ArchiveFormat.UDF, inStream)
        } catch (e: SevenZipException) {
            SevenZip.openInArchive(ArchiveFormat.ISO, inStream)
        }
        entries = inArchive.simpleInterface.archiveItems.map { GenericInternalIsoFile(it) }
    }

    override fun close() {
        inArchive.close()
    }
}
