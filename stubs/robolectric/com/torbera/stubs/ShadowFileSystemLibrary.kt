// Stand-in for the native "FileSystem" library behind Manager's natives (not here): a Robolectric
// shadow of Manager that does all its I/O through the Transactor's pread / pwrite, as the library
// would. The boot loader: install lays out partition 1 (data, exFAT) from sector 2048 to 32 MiB
// before the layout's end and partition 2 (32 MiB, type 0xEF) after it, in an MBR (style 0) or a
// GPT (style 1); boot.img of the package folder goes into sector 0's boot code, core.img after the
// table, ventoy.disk.img into partition 2, whose last sector records the package version and the
// secure-boot flag. exFAT: the boot sector holds "EXFAT   ", the volume's sectors, its serial and
// its label; the tree and the file bytes live in memory, per serial, for the run.
package com.torbera.stubs

import com.torbera.blockdevice.BlockDevice
import com.torbera.filesystems.Manager
import com.torbera.filesystems.exfat.ExfatNode
import com.torbera.filesystems.pt.Chs
import com.torbera.filesystems.pt.GuidPartitionTable
import com.torbera.filesystems.pt.MbrPartitionTable
import com.torbera.filesystems.pt.PartitionStyle
import com.torbera.filesystems.pt.PartitionTable
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Manager::class)
class ShadowFileSystemLibrary {
    private var mounted: Volume? = null

    /**
     * disk_length: the bytes from the drive's start that the layout spans (the drive less the
     * reserved space); a GPT keeps its backup at the drive's end. reserve and remove_disk change
     * nothing here. 0, or -1 (package unreadable), -2 (drive too small), -3 (drive not written).
     */
    @Implementation
    fun installVentoy(transactor: Manager.Transactor, path: String, part_style: Int, volumeName: String,
                      reserve: Boolean, secureboot: Boolean, remove_disk: Boolean, disk_length: Long): Int = runBlocking {
        val files = readPackage(path) ?: return@runBlocking -1
        val device = TransactorDevice(transactor)
        val gpt = part_style == 1
        val efi = (minOf(disk_length / 512, device.blocks - if (gpt) 34 else 0) - EFI_SECTORS) / 8 * 8
        if (efi <= 2048 + 64) return@runBlocking -2
        try {
            if (gpt) GuidPartitionTable(mutableListOf(
                GuidPartitionTable.Entry(GuidPartitionTable.Entry.Type.MICROSOFT_BASIC_DATA_PARTITION, UUID.randomUUID(), 2048, efi - 1, 0, "Ventoy"),
                GuidPartitionTable.Entry(GuidPartitionTable.Entry.Type.EFI_SYSTEM_PARTITION, UUID.randomUUID(), efi, efi + EFI_SECTORS - 1, 0, "VTOYEFI")
            )).writeTo(device)
            else MbrPartitionTable(partitionEntries = mutableListOf(
                MbrPartitionTable.Entry(0x80.toByte(), Chs.fromLba(2048), MbrPartitionTable.Entry.Type.NTFS, Chs.fromLba(efi - 1), 2048, efi - 2048),
                MbrPartitionTable.Entry(0, Chs.fromLba(efi), MbrPartitionTable.Entry.Type.EFI_FAT, Chs.fromLba(efi + EFI_SECTORS - 1), efi, EFI_SECTORS)
            )).writeTo(device, PartitionStyle.PARTITION_STYLE_MBR)
            writeBootLoader(device, files, gpt, PartitionTable.Entry.Simple(efi, EFI_SECTORS), secureboot)
            format(device, 2048, efi - 2048, volumeName)
            0
        } catch (e: IOException) {
            -3
        }
    }

    /** Partition 1 is kept; rwFlag is the secure-boot flag written. -2 without the layout. */
    @Implementation
    fun updateVentoy(transactor: Manager.Transactor, path: String, efi_length: Int, disk_length: Long, rwFlag: Boolean): Int = runBlocking {
        val files = readPackage(path) ?: return@runBlocking -1
        val device = TransactorDevice(transactor)
        try {
            val table = readTable(device)
            val efi = table?.entries?.getOrNull(1)
            if (efi == null || readRecord(device, efi) == null) return@runBlocking -2
            writeBootLoader(device, files, table is GuidPartitionTable, efi, rwFlag)
            0
        } catch (e: Exception) {
            -3
        }
    }

    /** Wipes the table, the boot code, core.img and partition 2's record; writes an empty table of part_style. */
    @Implementation
    fun cleanVentoy(transactor: Manager.Transactor, part_style: Int): Int = runBlocking {
        val device = TransactorDevice(transactor)
        try {
            readTable(device)?.entries?.getOrNull(1)?.let { device.writeData((it.lba + it.blocks - 1) * 512, ByteArray(512)) }
            device.writeData(0, ByteArray(2048 * 512))
            if (part_style == 1) GuidPartitionTable().writeTo(device)
            else MbrPartitionTable().writeTo(device, PartitionStyle.PARTITION_STYLE_MBR)
            0
        } catch (e: Exception) {
            -3
        }
    }

    @Implementation
    fun getVentoyVersion(transactor: Manager.Transactor): String? = readRecord(transactor)?.second

    @Implementation
    fun isSecureBoot(transactor: Manager.Transactor): Boolean = readRecord(transactor)?.first == true

    /** partition: 1 for the first entry of the drive's MBR or GPT. */
    @Implementation
    fun exfatMount(actor: Manager.Transactor, partition: Int): Int = runBlocking {
        val device = TransactorDevice(actor)
        val entry = try {
            readTable(device)?.entries?.getOrNull(partition - 1)
        } catch (e: Exception) {
            null
        } ?: return@runBlocking -19
        val sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        if (actor.pread(sector.array(), 512, entry.lba * 512) != 512L) return@runBlocking -5
        if (String(sector.array(), 3, 8, Charsets.US_ASCII) != "EXFAT   ") return@runBlocking -22
        // A volume formatted in an earlier run has no entry in volumes, so it mounts empty with
        // the boot sector's size even when the drive holds files.
        mounted = volumes.getOrPut(sector.getInt(100)) { Volume(sector.getLong(72)) }
        0
    }

    @Implementation
    fun exfatUnmount(actor: Manager.Transactor): Int {
        mounted = null
        return 0
    }

    @Implementation
    fun exfatVolumeSize(transactor: Manager.Transactor): Long = mounted?.let { it.sectors * 512 } ?: -1

    @Implementation
    fun exfatAvailableSpace(transactor: Manager.Transactor): Long = available()

    private fun available(): Long = mounted?.let { it.sectors * 512 - CLUSTER - it.used(it.root) } ?: -1

    /** The folder's entries as an ExfatNode array; null when path is no folder. */
    @Implementation
    fun exfatListFiles(transactor: Manager.Transactor, path: String): Any? {
        val folder = find(path)?.takeIf { it.isDirectory } ?: return null
        return folder.children.map { (name, node) ->
            ExfatNode(name, path, node.size, (if (node.isDirectory) 0x10 else 0x20).toByte())
        }.toTypedArray()
    }

    @Implementation
    fun nativeExfatCreateFile(actor: Manager.Transactor, path: String): Int = create(path, false)

    @Implementation
    fun nativeExfatCreateDir(actor: Manager.Transactor, path: String): Int = create(path, true)

    @Implementation
    fun exfatWriteFile(actor: Manager.Transactor, path: String, data: ByteArray, size: Int, offset: Long): Int {
        val file = find(path)?.takeIf { !it.isDirectory } ?: return -2
        val end = offset + size
        if (end > file.size && clusters(end) - clusters(file.size) > available()) return -28
        if (end > file.data.size) file.data = file.data.copyOf(maxOf(end.toInt(), file.data.size * 2))
        data.copyInto(file.data, offset.toInt(), 0, size)
        file.size = maxOf(file.size, end)
        return size
    }

    /**
     * This only checks that the path exists: file bytes stay in memory, so nothing reaches the
     * drive.
     */
    @Implementation
    fun exfatFlushFile(transactor: Manager.Transactor, path: String): Int = if (find(path) != null) 0 else -2

    @Implementation
    fun exfatReleaseFile(transactor: Manager.Transactor, path: String): Int = if (find(path) != null) 0 else -2

    /** A file, or a folder that is empty. */
    @Implementation
    fun exfatDelete(transactor: Manager.Transactor, path: String): Int {
        val parts = path.split("/").filter { it.isNotEmpty() }
        val parent = find(parts.dropLast(1).joinToString("/")) ?: return -2
        val node = parts.lastOrNull()?.let { parent.children[it] } ?: return -2
        if (node.children.isNotEmpty()) return -39
        parent.children.remove(parts.last())
        return 0
    }

    private fun create(path: String, isDirectory: Boolean): Int {
        val parts = path.split("/").filter { it.isNotEmpty() }
        val parent = find(parts.dropLast(1).joinToString("/"))?.takeIf { it.isDirectory } ?: return -2
        val name = parts.lastOrNull() ?: return -17
        if (parent.children.containsKey(name)) return -17
        if (isDirectory && available() < CLUSTER) return -28
        parent.children[name] = Node(isDirectory)
        return 0
    }

    private fun find(path: String): Node? = path.split("/").filter { it.isNotEmpty() }
        .fold(mounted?.root) { node, name -> node?.children?.get(name) }

    private class Node(val isDirectory: Boolean) {
        val children = TreeMap<String, Node>(String.CASE_INSENSITIVE_ORDER)
        var data = ByteArray(0)
        var size = 0L
    }

    private class Volume(val sectors: Long) {
        val root = Node(true)

        fun used(folder: Node): Long = folder.children.values.sumOf {
            if (it.isDirectory) CLUSTER + used(it) else clusters(it.size)
        }
    }

    /** The drive as the library sees it, in 512-byte blocks through the Transactor. */
    private class TransactorDevice(private val transactor: Manager.Transactor) : BlockDevice {
        override val blockSize = 512
        // The Transactor's seek from the end (whence 2) answers the device size
        override val blocks = transactor.seek(0, 2) / 512
        override val fd = -1

        override suspend fun init() {}

        override suspend fun readBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean {
            val bytes = ByteArray(length)
            if (transactor.pread(bytes, length.toLong(), blockOffset * 512) != length.toLong()) return false
            bytes.copyInto(buffer, offset)
            return true
        }

        override suspend fun writeBlocks(blockOffset: Long, buffer: ByteArray, offset: Int, length: Int): Boolean =
            transactor.pwrite(buffer.copyOfRange(offset, offset + length), length.toLong(), blockOffset * 512) == length.toLong()
    }

    private suspend fun writeBootLoader(device: BlockDevice, files: Map<String, ByteArray>, gpt: Boolean,
                                        efi: PartitionTable.Entry, secureBoot: Boolean) {
        val boot = files.getValue("boot.img")
        val core = files.getValue("core.img")
        val version = files.getValue("version").toString(Charsets.UTF_8).trim().toByteArray()
        val coreStart = (if (gpt) 34L else 1L) * 512
        if (coreStart + core.size > 2048 * 512) throw IOException("core.img too large")
        val record = ByteArray(512)
        "VTOYINFO".toByteArray().copyInto(record)
        record[8] = if (secureBoot) 1 else 0
        record[9] = version.size.toByte()
        version.copyInto(record, 10)
        for ((offset, bytes) in listOf(0L to boot.copyOf(minOf(boot.size, 440)), coreStart to core,
            efi.lba * 512 to files.getValue("ventoy.disk.img"), (efi.lba + efi.blocks - 1) * 512 to record)) {
            if (device.writeData(offset, bytes) != bytes.size) throw IOException("Can not write on device")
        }
    }

    /**
     * Writes only the boot sector. A real exFAT volume also has a FAT, an allocation bitmap, an
     * up-case table, a root folder and checksum sectors, and keeps its label in a root folder
     * entry; offset 120 is boot code.
     */
    private suspend fun format(device: BlockDevice, lba: Long, sectors: Long, label: String) {
        val serial = Random.nextInt()
        val sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        sector.put(byteArrayOf(0xEB.toByte(), 0x76, 0x90.toByte())).put("EXFAT   ".toByteArray())
        sector.putLong(64, lba).putLong(72, sectors).putInt(100, serial).put(108, 9).put(109, 3)
        label.take(11).toByteArray(Charsets.UTF_16LE).copyInto(sector.array(), 120)
        sector.put(510, 0x55).put(511, 0xAA.toByte())
        if (device.writeData(lba * 512, sector.array()) != 512) throw IOException("Can not write on device")
        volumes[serial] = Volume(sectors)
    }

    private fun readPackage(path: String): Map<String, ByteArray>? = try {
        listOf("boot.img", "core.img", "ventoy.disk.img", "version").associateWith { File(path, it).readBytes() }
    } catch (e: IOException) {
        null
    }

    private suspend fun readTable(device: BlockDevice): PartitionTable? =
        GuidPartitionTable.read(device) ?: MbrPartitionTable.read(device)

    /** (secure boot, version) from partition 2's last sector; null without the layout. */
    private suspend fun readRecord(device: BlockDevice, efi: PartitionTable.Entry): Pair<Boolean, String>? {
        val record = ByteArray(512)
        device.readData((efi.lba + efi.blocks - 1) * 512, record)
        if (String(record, 0, 8, Charsets.US_ASCII) != "VTOYINFO") return null
        return (record[8].toInt() == 1) to String(record, 10, record[9].toInt(), Charsets.UTF_8)
    }

    private fun readRecord(transactor: Manager.Transactor): Pair<Boolean, String>? = runBlocking {
        val device = TransactorDevice(transactor)
        try {
            readTable(device)?.entries?.getOrNull(1)?.let { readRecord(device, it) }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val EFI_SECTORS = 32L * 1024 * 1024 / 512
        private const val CLUSTER = 4096L
        private val volumes = HashMap<Int, Volume>()

        private fun clusters(size: Long) = (size + CLUSTER - 1) / CLUSTER * CLUSTER
    }
}
