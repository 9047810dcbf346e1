/*
 * Reads and writes a classic master boot record: 446 bytes of boot code, four 16-byte entries at
 * offset 446 and the 0x55 0xAA signature at offset 510. read turns a signed sector into an
 * MbrPartitionTable. It returns null when the sector is unsigned or fails to parse, or when it
 * holds a protective GPT entry, so that the GUID reader can take over. writeTo zeroes the regions
 * a fresh table needs, picks a boot code writer from the ImageReport and partition style, writes
 * the entry slots and finally stamps a disk signature or GUID. The CHS helpers pack and unpack the
 * 3-byte cylinder/head/sector form through strings of binary digits.
 */
package com.torbera.filesystems.pt

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.isofilereader.ImageReport
import com.torbera.filesystems.mssys.writeGrub2Mbr
import com.torbera.filesystems.mssys.writeGrub4DosMbr
import com.torbera.filesystems.mssys.writeKolibriMbr
import com.torbera.filesystems.mssys.writeReactMbr
import com.torbera.filesystems.mssys.writeRufusMbr
import com.torbera.filesystems.mssys.writeRufusMsgMbr
import com.torbera.filesystems.mssys.writeSyslinuxGptMbr
import com.torbera.filesystems.mssys.writeSyslinuxMbr
import com.torbera.filesystems.mssys.writeWin7Mbr
import com.torbera.filesystems.mssys.writeWindowsDiskSignature
import com.torbera.filesystems.mssys.writeWindowsGuid
import com.torbera.filesystems.mssys.writeZeroMbr
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or

/**
 * Unpacks 3 bytes. The first is the head; the second holds the top two cylinder bits and the six
 * sector bits; the third holds the low eight cylinder bits. Bytes 00 02 00 give head 0, sector 2
 * and cylinder 0, returned as Chs(0, 0, 2) with the cylinder first.
 */
fun ByteBuffer.getChs() : Chs{
    val binaryChs = ByteArray(3)
    get(binaryChs)
    val binaryString = binaryChs.toBinaryString()
    if(binaryString.length != 24) throw Exception("Error CHS LENGTH")
    val head = binaryString.substring(0, 8)
    val sector = binaryString.substring(10, 16)
    val cylinder = binaryString.substring(8,10)+binaryString.substring(16)

    if(head.length != 8) throw Exception("Error CHS head LENGTH")
    if(sector.length != 6) throw Exception("Error CHS sector LENGTH")
    if(cylinder.length != 10) throw Exception("Error CHS cylinder LENGTH")
    return Chs(java.lang.Integer.parseInt(cylinder, 2),
        java.lang.Integer.parseInt(head, 2),
        java.lang.Integer.parseInt( sector, 2))
}
/**
 * Writes the 3 packed bytes at the buffer's position and advances it.
 */
fun ByteBuffer.putChs(chs: Chs){
    this.put(chs.toByteArray())
}
private fun ByteArray.toBinaryString() : String{
    // Each byte becomes 8 binary digits, zero-padded on the left
    return joinToString("") { byte ->
        String.format("%8s", java.lang.Integer.toBinaryString(byte.toInt() and 0xFF)).replace(' ', '0')
    }
}
/**
 * Inverse of getChs: head, the two high cylinder bits, sector and the eight low cylinder bits are
 * joined and cut into three bytes, with each field first zero-padded on the left to its width.
 * Cylinder 1023, head 254 and sector 63 give FE FF FF.
 */
fun Chs.toByteArray() : ByteArray{
    val head = String.format("%8s", java.lang.Integer.toBinaryString(this.head)).replace(' ', '0')
    val sector = String.format("%6s", java.lang.Integer.toBinaryString(this.sector)).replace(' ', '0')
    val cylinder = String.format("%10s", java.lang.Integer.toBinaryString(this.cylinder)).replace(' ', '0')
    val cylinderPart1 = cylinder.substring(0, 2)
    val cylinderPart2 = cylinder.substring(2 ,10)
    val total = head+cylinderPart1+sector+ cylinderPart2
    val partialNumbers = ByteArray(3)
    for(i in 0..2){
        val binaryNum = total.substring(i*8, (i+1)*8)
        partialNumbers[i] = java.lang.Integer.parseInt(binaryNum, 2).toByte()
    }
    return partialNumbers
}

/**
 * By default bootstrapCode is 446 bytes, the size read fills from offset 0.
 */
class MbrPartitionTable(
    var bootstrapCode: ByteArray = ByteArray(446),
    partitionEntries: MutableList<Entry> = arrayListOf()
) : PartitionTable {
    /**
     * read adds at most four entries to this list, and writeTo emits only the first four.
     */
    override var entries = partitionEntries
    companion object : PartitionTable.Creator {
        private val bootSignature = byteArrayOf(0x55, 0xAA.toByte())
        override suspend fun read(
            blockDevice: BlockDevice
        ): MbrPartitionTable? {
            // Reads a whole block, so on 4096-byte devices the sector still starts at offset 0 and
            // read(bytes) uses only its first 512 bytes.
            val bs = ByteArray(blockDevice.blockSize)
            blockDevice.readBlocks(0L, bs)
            return read(bs)
        }

        @OptIn(ExperimentalStdlibApi::class)
        fun read(bytes: ByteArray): MbrPartitionTable? {
            try {
                if (bytes.size >= 512 && (bytes.copyOfRange(
                        510,
                        512
                    ).contentEquals(bootSignature))
                ) {
                    val mbrPartitionTable = MbrPartitionTable()
                    val bytesBuffer = ByteBuffer.wrap(bytes)
                    bytesBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    // Copies 0x1BE (446) bytes, which leaves the buffer at the first entry.
                    bytesBuffer.get(mbrPartitionTable.bootstrapCode, 0x000, 0x1BE)
                    for (i in 0..3) {
                        try {
                            // The field order matches the 16-byte slot: status byte, first CHS,
                            // type, last CHS, then start LBA and block count. The last two are
                            // read as unsigned 32-bit values, so FF FF FF FF becomes 4294967295
                            // rather than -1. Type.valueOf throws for codes that are not in the
                            // enum, such as 0x0D, and that lands in the catch below.
                            val entry = Entry(
                                attributes = bytesBuffer.get(),
                                firstSectorChs = bytesBuffer.getChs(),
                                partitionType = Entry.Type.valueOf(
                                    bytesBuffer.get().toUByte().toInt()
                                ),
                                lastSectorChs = bytesBuffer.getChs(),
                                lba = bytesBuffer.int.toUInt().toLong(),
                                blocks = bytesBuffer.int.toUInt().toLong()
                            )
                            // A slot with zero blocks counts as empty and is not added.
                            if (entry.lba >= 0 && entry.blocks > 0) {
                                mbrPartitionTable.entries += entry
                                // A protective MBR means the disk is really GPT
                                if (entry.partitionType == Entry.Type.EFI_GPT) {
                                    // Returning null hands the disk to the GPT reader; entries
                                    // collected so far are discarded along with the table.
                                    return null
                                }
                            }
                        } catch (e: Exception) {
                            // A slot that fails to parse is recorded together with the whole
                            // sector in hex and is not added; the loop then continues with the
                            // next iteration.
                            FirebaseCrashlytics.getInstance().recordException(Exception("${e.message ?: ""}\n${bytes.toHexString()}",e.cause))
                        }
                    }
                    return mbrPartitionTable
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return null
        }
    }

    /**
     * The zeroing writes come first, so the boot code writer, the 64-byte entry area and the final
     * identity stamp are all written over freshly cleared blocks, in that order.
     */
    suspend fun writeTo(
        blockDevice: BlockDevice,
        partitionStyle: PartitionStyle,
        useUefiMBR: Boolean = false,
        imageReport: ImageReport? = null
    ) {
        val blockSize = blockDevice.blockSize
        // Blocks needed for 16384 bytes of GPT entries, rounded up: 32 with 512-byte blocks, 4
        // with 4096-byte blocks.
        val tableSectors = (16384 + blockSize - 1) / blockSize
        // Start of the zeroed tail. On a device of 1000 blocks of 512 bytes this is 1000 - 1 - 32
        // = 967.
        val tablePosition = blockDevice.blocks - 1 - tableSectors
        val firstSectorsPosition = tablePosition - 1
        // Blocks 0 and 1 plus room for the entries, which is 34 blocks (0 to 33) on 512-byte
        // devices. This clears any old MBR, GPT header and primary array.
        var data = ByteArray((2 + tableSectors) * blockSize)
        var bytesWrote = blockDevice.writeData(0L, data)
        if (bytesWrote != data.size) {
            throw IOException("Can not write on device")
        }
        // Zeroes from tablePosition to the end, where a GPT keeps its backup entries and header; on
        // the 1000-block example that is 33 blocks.
        data = ByteArray(((blockDevice.blocks - tablePosition).toInt()) * blockDevice.blockSize)
        bytesWrote = blockDevice.writeData(tablePosition * blockSize, data)
        if (bytesWrote != data.size) {
            throw IOException("Can not write on device")
        }
        val empty = ByteArray(16)
        val byteBuffer = ByteBuffer.allocate(64)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Applies only to styles other than GPT. An image that has WinPE and does not use minint
        // gets the Rufus MBR and the 0x81 status byte for active entries below.
        val alternativeMbr = partitionStyle != PartitionStyle.PARTITION_STYLE_GPT && imageReport != null && imageReport.hasWinPe && !imageReport.usesMinint


        when {
            // The non-GPT choices are taken in priority order. No report gives a zeroed MBR; then
            // useUefiMBR or the alternative case gives the Rufus MBR, and Windows gives the Win7
            // MBR. BIOS-only images are chosen by flag in the order hasSyslinux, hasGrub,
            // hasGrub4Dos, hasReact, hasKolibri. Anything else, including images bootable by EFI,
            // gets the zeroed MBR.
            partitionStyle != PartitionStyle.PARTITION_STYLE_GPT -> {
                if (imageReport == null) {
                    blockDevice.writeZeroMbr()
                } else {
                    if (useUefiMBR || alternativeMbr) {
                        blockDevice.writeRufusMbr()
                    } else {
                        if (imageReport.hasWindows) {
                            blockDevice.writeWin7Mbr()
                        } else {
                            if (imageReport.isBiosBootable() && !imageReport.isEfiBootable()) {
                                when {
                                    imageReport.hasSyslinux -> blockDevice.writeSyslinuxMbr()
                                    imageReport.hasGrub -> blockDevice.writeGrub2Mbr()
                                    imageReport.hasGrub4Dos -> blockDevice.writeGrub4DosMbr()
                                    imageReport.hasReact -> blockDevice.writeReactMbr()
                                    imageReport.hasKolibri -> blockDevice.writeKolibriMbr()
                                    else -> blockDevice.writeZeroMbr()
                                }
                            } else {
                                blockDevice.writeZeroMbr()
                            }
                        }
                    }
                }

            }
            else -> {
                // For GPT, Syslinux images get the GPT variant of its MBR and others get a zeroed
                // one; with useUefiMBR the message MBR writer is called after that.
                if (imageReport?.hasSyslinux == true) {
                    blockDevice.writeSyslinuxGptMbr()
                } else {
                    blockDevice.writeZeroMbr()
                }
                if (useUefiMBR) {
                    blockDevice.writeRufusMsgMbr()
                }
            }
        }
        // Builds all four 16-byte slots in the 64-byte buffer. Missing entries are written as
        // zeroes, so a list with fewer than four entries still fills the area.
        for (i in 0..3) {
            val mbrEntry = entries.getOrNull(i)
            if (mbrEntry == null) {
                byteBuffer.put(empty)
            } else {
                byteBuffer.apply {
                    put(
                        when {
                            // Only the active flag of attributes is written: 0x80, or 0x81 in the
                            // alternative case, and 0 when the entry is inactive. Other attribute
                            // bits are dropped.
                            mbrEntry.active -> {
                                if (alternativeMbr) {
                                    (0x80 + 0x01).toByte()
                                } else {
                                    0x80.toByte()
                                }
                            }
                            else -> 0
                        }
                    )
                    putChs(mbrEntry.firstSectorChs)
                    put(mbrEntry.partitionType.code.toByte())
                    putChs(mbrEntry.lastSectorChs)
                    // These values are narrowed to 32 bits. The GPT writer's cap of 0xFFFFFFFF
                    // becomes -1 as an Int, which is stored as FF FF FF FF, the same unsigned
                    // value.
                    putInt(mbrEntry.lba.toInt())
                    putInt(mbrEntry.blocks.toInt())
                }
            }
        }
        // This write covers bytes 446 to 509 only; the two bytes at offset 510 are not part of it.
        bytesWrote = blockDevice.writeData(446, byteBuffer.array())
        if (bytesWrote != byteBuffer.array().size) {
            throw IOException("Can not write on device")
        }
        if (!useUefiMBR) {

            // A fresh random identity is used on each write. A GPT disk gets the full 16 bytes in
            // GPT byte order; otherwise the first four bytes become the MBR disk signature.
            val uuid = UUID.randomUUID()
            val uuidByteArray = uuid.toByteArray()
            when (partitionStyle) {
                PartitionStyle.PARTITION_STYLE_GPT -> blockDevice.writeWindowsGuid(uuidByteArray)
                else -> blockDevice.writeWindowsDiskSignature(uuidByteArray.copyOfRange(0,4))
            }
        } else {
            // With useUefiMBR the identity is a fixed constant instead of a random one, stored
            // big-endian in an 8-byte buffer. The non-GPT case keeps only the first four bytes.
            when (partitionStyle) {
                PartitionStyle.PARTITION_STYLE_GPT -> blockDevice.writeWindowsGuid(ByteBuffer.allocate(8).putInt(0x49464555).array())
                else -> blockDevice.writeWindowsDiskSignature(ByteBuffer.allocate(8).putInt(0x49464555).array().copyOfRange(0,4))
            }
        }
    }


    /**
     * One 16-byte MBR slot. lba and blocks are unsigned 32-bit values on disk but are held as
     * Long, and the CHS values are carried separately from them.
     */
    class Entry(
        var attributes: Byte,
        var firstSectorChs: Chs,
        var partitionType: Type,
        var lastSectorChs: Chs,
        override var lba: Long,
        override var blocks: Long
    ) : PartitionTable.Entry {
        companion object {
            private const val ACTIVE_MASK = 0x80.toByte()
        }

        /**
         * Maps to bit 7 of attributes: setting ORs 0x80 in and clearing ANDs with its inverse, so
         * 0x00 becomes 0x80 and back while other bits stay untouched. The getter masks before
         * comparing.
         */
        var active: Boolean
            get() = attributes and ACTIVE_MASK == ACTIVE_MASK
            set(value) {
                attributes = when {
                    value -> attributes or ACTIVE_MASK
                    else -> attributes and ACTIVE_MASK.inv()
                }
            }

        /**
         * Partition type codes with descriptions. read maps the type byte to a constant, and
         * writeTo writes code back as a single byte.
         */
        enum class Type(val code: Int, val description: String) {
            EMPTY(0, "Empty"),
            /**
             * Code -1 never equals an unsigned byte value from 0 to 255, so read never yields
             * UNKNOWN.
             */
            UNKNOWN(-1, "Unknown"),
            DOS_FAT12(1, "DOS FAT12"),
            XENIX_ROOT(2, "XENIX root file system"),
            XENIX_USR(3, "XENIX /usr file system (obsolete)"),
            DOS_FAT16_LT32M(4, "DOS FAT16 (up to 32M)"),
            DOS_EXTENDED(5, "DOS 3.3+ extended partition"),
            DOS_FAT16_GT32M(6, "DOS 3.31+ Large File System (FAT16, over 32M)"),
            NTFS(7, "NTFS, OS/2 HPFS, Advanced Unix"),
            AIX_BOOTABLE(8, "AIX bootable partition, SplitDrive"),
            AIX_DATA(9, "AIX data partition, Coherent filesystem"),
            OS2_BOOT_MANAGER(10, "OS/2 Boot Manager, OPUS, Coherent swap partition"),
            WIN95_FAT32(11, "Windows 95 FAT Partition"),
            WIN95_FAT32_LBA(12, "Windows 95 FAT32 Partition (LBA)"),
            WIN95_FAT16_LBA(14, "Windows 95 FAT16 Partition (LBA)"),
            WIN95_FAT32_EXTENDED(15, "Windows 95 Extended"),
            OPUS(16, "OPUS"),
            OS2_BOOT_HIDDEN_12(17, "OS/2 Boot Manager hidden FAT12 partition"),
            COMPAQ_DIAG(18, "Compaq Diagnostics partition"),
            OS2_BOOT_HIDDEN_16_S32(20, "OS/2 Boot Manager hidden FAT16 (up to 32M) partition"),
            OS2_BOOT_HIDDEN_16_O32(22, "OS/2 Boot Manager hidden FAT16 (over 32M) partition"),
            OS2_BOOT_HIDDEN_HPFS(23, "OS/2 Boot Manager hidden HPFS partition"),
            WINDOWS_SWAP(24, "AST special Windows swap file"),
            WILLOWTECH_PHOTON_COS(25, "Willowtech Photon coS"),
            WIN95_FAT32_HIDDEN(27, "Hidden Windows 95 FAT Partition"),
            WIN95_FAT32_LBA_HIDDEN(28, "Hidden Windows 95 FAT32 Partition (LBA)"),
            WIN95_FAT16_LBA_HIDDEN(30, "Hidden Windows 95 FAT16 Partition (LBA)"),
            OS2_MANAGER_HIDDEN_CONTAINER(31, "OS/2 Boot Manager Hidden Container"),
            WINDOWS_MOBILE_UPDATE(32, "Windows Mobile update XIP"),
            HP_VOLUME_EXPANSION(33, "HP Volume Expansion, SpeedStor variant"),
            OXYGEN_EXTENDED_PARTITION_TABLE(34, "Oxygen Extended Partition Table"),
            WINDOWS_MOBILE_BOOT(35, "Windows Mobile boot XIP"),
            NEC_MSDOS(36, "NEC MS-DOS 3.x"),
            WINDOWS_MOBILE_IMGFS(37, "Windows Mobile IMGFS"),
            WINDOWS_RE_HIDDEN(39, "Windows Recovery Environment (RE) partition"),
            ATHFS(42, "AtheOS File System (AthFS)"),
            SYLLABLESECURE(43, "SyllableSecure (SylStor)"),
            NOS(50, "NOS"),
            OS2_JFS(53, "OS/2 JFS"),
            THEOS_3_2(56, "THEOS 3.2"),
            PLAN_9(57, "Plan 9"),
            THEOS_4(58, "THEOS 4"),
            THEOS_4_EXT(59, "THEOS 4 extended partition"),
            POWERQUEST_RECOVERY(60, "PowerQuest PartitionMagic recovery partition"),
            HIDDEN_NETWARE(61, "Hidden NetWare"),
            VENIX80286(64, "VENIX 80286"),
            PPC_BOOT(65, "PPC_BOOT"),
            SFS_OR_EXTENDED_PARTITION(66, "Secure File System, Windows 2000/XP Dynamic extended partition"),
            LINUX_DRDOS(67, "Linux native shared with DR DOS 6.0"),
            GOBACK(68, "GoBack partition"),
            PRIAM(69, "Priam partition"),
            EUMEL_ELAN_X46(70, "EUMEL/ELAN partition"),
            EUMEL_ELAN_X47(71, "EUMEL/ELAN partition"),
            EUMEL_ELAN_X48(72, "EUMEL/ELAN partition"),
            ADAOS(74, "AdaOS Aquila"),
            OBERON(76, "Oberon partition"),
            QNX(77, "QNX"),
            QNX_SECOND(78, "QNX second Part"),
            QNX_THIRD(79, "QNX third Part"),
            DISK_MANAGER_RO(80, "Disk Manager, read-only partition"),
            DISK_MANAGER_RW(81, "Disk Manager, read/write partition,  Novell???"),
            CPM(82, "CP/M,  Microport System V/386"),
            ONTRACK_AUX(83, "Ontrack ?"),
            ONTRACK(84, "Ontrack ?"),
            EZ_DRIVE(85, "EZ_DRIVE"),
            VFEATURE(86, "GoldenBow VFeature"),
            DRIVEPRO(87, "StorageSoft DrivePro"),
            PRIAM_EDISK(92, "Priam Edisk"),
            APTI_ALT(93, "APTI alternate partition"),
            APTI_ALT_EXT_X5E(94, "APTI alternate extended partition"),
            APTI_ALT_EXT_X5F(95, "APTI alternate extended partition"),
            SPEEDSTOR(97, "SpeedStor"),
            UNIX_SYS_V(99, "Unix SysV/386, 386/ix; ach, MtXinu BSD 4.3 on Mach; GNU HURD"),
            NOVELL(100, "Novell NetWare"),
            NOVELL_31(101, "Novell NetWare (3.11)"),
            NOVELL_SMS(102, "Novell NetWare Storage Management Services (SMS)"),
            NOVELL_WOLF_MOUNTAIN(103, "Novell Wolf Mountain"),
            NOVELL_ALT(104, "Novell NetWare"),
            NOVELL_5(105, "Novell NetWare 5"),
            DISK_SECURE(112, "DiskSecure Multi-Boot"),
            APTI_ALT_FAT12(114, "APTI alternate FAT12 partition"),
            SCRAMDISK(116, "Scramdisk"),
            PC_IX(117, "PC/IX"),
            M2FS(119, "M2FS/M2CS partition"),
            XOSL(120, "XOSL bootloader"),
            APTI_ALT_FAT16(121, "APTI alternate FAT16 partition"),
            APTI_ALT_FAT16X(122, "APTI alternate FAT6X partition"),
            APTI_ALT_FAT16B(123, "APTI alternate FAT16B partition"),
            APTI_ALT_FAT32X(124, "APTI alternate FAT32X partition"),
            APTI_ALT_FAT32(125, "APTI alternate FAT32 partition"),
            FIX(126, "FIX"),
            ALT_OS(127, "Alternative OS Development Partition Standard"),
            MINIX(128, "Minix v1.1 - 1.4a"),
            LINUX(129, "Linux; Mitac Advanced Disk Manager"),
            LINUX_SWAP(130, "Linux Swap partition"),
            LINUXNATIVE(131, "Linux native file system (ext2fs/xiafs)"),
            OS2_HIDING_DOS(132, "OS/2-renumbered type 04h partition (related to hiding DOS C: drive);"),
            LINUX_EXTENDED(133, "Linux extended partition"),
            WINNT_FAT16B(134, "Windows NT 4.0 fault tolerant FAT16"),
            WINNT_HPFS_NTFS(135, "Windows NT 4.0 fault tolerant HPFS/NTFS"),
            LINUX_PLAINTEXT_PARTITION_TABLE(136, "Linux plaintext partition table"),
            LINUX_AIRBOOT(138, "Linux AiR-BOOT"),
            WINNT_FAT32(139, "Windows NT 4.0 fault tolerant FAT32"),
            WINNT_FAT32X(140, "Windows NT 4.0 fault tolerant FAT32X"),
            FREEDOS_HIDDEN_FAT12(141, "FreeDOS hidden FAT12"),
            LINUX_LVM(142, "Linux LVM"),
            FREEDOS_HIDDEN_FAT16(144, "FreeDOS hidden FAT16"),
            FREEDOS_HIDDEN_PART_CHS(145, "FreeDOS hidden extended partition (CHS addressing)"),
            FREEDOS_HIDDEN_FAT16B(146, "FreeDOS hidden FAT16B"),
            AMOEBA(147, "Amoeba file system"),
            AMOEBA_BAD_BLOCK(148, "Amoeba bad block table"),
            EXOPC(149, "EXOPC"),
            CHRP(150, "CHRP ISO-9660"),
            FREEDOS_HIDDEN_FAT32(151, "FreeDOS hidden FAT32"),
            FREEDOS_HIDDEN_FAT32X(152, "FreeDOS hidden FAT32X"),
            FREEDOS_HIDDEN_FAT16X(154, "FreeDOS hidden FAT16X"),
            FREEDOS_HIDDEN_EXTENDED_PARTITION(155, "FreeDOS hidden extended partition"),
            FORTHOS(158, "ForthOS"),
            BSD(159, "BSD"),
            THINK_PAD_HIDDEN(160, "IBM Thinkpad hidden partition"),
            HP_VOLUME_EXPANSION_A1(161, "HP Volume Expansion (SpeedStor)"),
            HP_VOLUME_EXPANSION_A3(163, "HP Volume Expansion (SpeedStor)"),
            HP_VOLUME_EXPANSION_A4(164, "HP Volume Expansion (SpeedStor)"),
            FREE_BSD(165, "FreeBSD"),
            OPEN_BSD(166, "OpenBSD"),
            NEXT_STEP(167, "NextStep"),
            APPLE_UFS(168, "Apple UFS"),
            NETBSD(169, "NetBSD"),
            OLIVETTI(170, "Olivetti FAT12"),
            APPLE_BOOT(171, "Apple OSX Boot"),
            ADFS(173, "AFDS"),
            SHAGOS(174, "ShagOS"),
            APPLE_HFS_HFSPLUS(175, "Apple HFS/HFS+"),
            HP_VOLUME_EXPANSION_XB1(177, "HP Volume Expansion (SpeedStor)"),
            QNX_NEUTRINO(178, "QNX Neutrino"),
            HP_VOLUME_EXPANSION_XB3(179, "HP Volume Expansion (SpeedStor)"),
            HP_VOLUME_EXPANSION_XB4(180, "HP Volume Expansion (SpeedStor)"),
            HP_VOLUME_EXPANSION_XB6(182, "HP Volume Expansion (SpeedStor)"),
            BSDI(183, "BSDI file system (secondarily swap)"),
            BSDI_SWAP(184, "BSDI swap partition (secondarily file system)"),
            WINNT_FAT32_MIRROR(187, "Windows NT 4.0 fault tolerant FAT32 mirror"),
            WINNT_FAT32X_MIRROR(188, "Windows NT 4.0 fault tolerant FAT32X mirror"),
            SOLARIS_8_BOOT(190, "Solaris 8 boot"),
            SOLARIS_X86(191, "Solaris x86"),
            DR_DOS_SECURED_FAT(192, "DR-DOS secured FAT"),
            DR_DOS_12(193, "DR-DOS 6.0 LOGIN.EXE-secured 12-bit FAT partition;"),
            DR_DOS_16(196, "DR-DOS 6.0 LOGIN.EXE-secured 16-bit FAT partition"),
            DR_DOS_SECURED_PARTITION_CHS(197, "DR-DOS secured extended partition CHS"),
            DR_DOS_HUGE(198, "DR-DOS 6.0 LOGIN.EXE-secured Huge partition"),
            CYRNIX(199, "Cyrnix Boot;"),
            DR_DOS_SECURED_FAT32(203, "DR-DOS secured FAT32"),
            DR_DOS_SECURED_FAT32X(204, "DR-DOS secured FAT32X"),
            DR_DOS_SECURED_FAT16X(206, "DR-DOS secured FAT16X"),
            DR_DOS_SECURED_PARTITION_LBA(207, "DR-DOS secured extended partition LBA"),
            NOVELL_DOS_SECURED_FAT(208, "Novell Multiuser DOS secured FAT"),
            NOVELL_DOS_SECURED_FAT12(209, "Novell Multiuser DOS secured FAT12"),
            NOVELL_DOS_SECURED_FAT16(212, "Novell Multiuser DOS secured FAT16"),
            NOVELL_DOS_SECURED_PARTITION_CHS(213, "Novell Multiuser DOS secured partition CHS"),
            NOVELL_DOS_SECURED_FAT16B(214, "Novell Multiuser DOS secured FAT16B"),
            NON_FS(218, "Non FS Data;"),
            CPM_DOS(219, "CP/M, Concurrent CP/M, Concurrent DOS; CTOS (Convergent Technologies OS)"),
            DELL_UTILITY(222, "DELL Utility partition"),
            BOOT_IT(223, "Boot it"),
            SPEEDSTOR_FAT_12(225, "SpeedStor 12-bit FAT extended partition"),
            DOS_R_O(226, "Readonly Dos Partition"),
            DOS_R_O_ALT(227, "Readonly Dos Partition"),
            SPEEDSTOR_FAT_16(228, "SpeedStor 16-bit FAT extended partition"),
            TANDY_FAT(229, "Tandy FAT12/16"),
            LINUX_LUKS(232, "Linux Unified Key Setup"),
            BEOS_FS(235, "BeOS BFS"),
            SKYFS(236, "SkyOS SkyFS"),
            EFI_GPT_HYBRID(237, "EFI GPT hybrid MBR"),
            /**
             * Code 238 (0xEE) marks a protective MBR: read returns null when it finds it, and
             * GuidPartitionTable looks for it in block 0.
             */
            EFI_GPT(238, "EFI GPT protective MBR"),
            EFI_FAT(239, "EFI system partition FAT12/16/32"),
            LINUX_PA_RISK(240, "Linux PA Risk"),
            SPEEDSTORE_A(241, "Speedstore ???"),
            DOS3_3_SECONDARY(242, "DOS 3.3+ secondary"),
            SPEEDSTORE_B(244, "Speedstore ???"),
            VMWARE_VMFS(251, "VMware VMFS"),
            VMWARE_SWAP(252, "VMware swap"),
            LINUX_RAID(253, "Linux Raid"),
            LANSTEP(254, "LANstep"),
            XENIX_BAD_BLOCK(255, "Xenix bad block table");

            companion object {
                /**
                 * Searches linearly by code; unlisted codes throw IllegalArgumentException, which
                 * MbrPartitionTable.read catches for each slot.
                 */
                fun valueOf(code: Int) =
                    values().firstOrNull { it.code == code }
                        ?: throw IllegalArgumentException("$code isn't a partition code")
            }

            /**
             * Prints the hex code without padding, then the description: EFI_GPT prints as "ee -
             * EFI GPT protective MBR" and UNKNOWN as "ffffffff - Unknown".
             */
            override fun toString(): String {
                return "${Integer.toHexString(code)} - $description"
            }
        }

    }


}
