/*
 * Checks FileBlockDevice and ChildBlockDevice on a 64 KiB image in a temporary folder. It covers
 * byte writes that cross blocks without touching the bytes around them, nested children whose
 * offsets add up and whose sizes are cut to the parent, and the fillZeros option of writeData.
 */
package com.torbera.blockdevice

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BlockDeviceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun device(size: Long = 64 * 1024L): FileBlockDevice = FileBlockDevice.create(File(folder.root, "disk.img"), size)

    /**
     * Neighbouring bytes differ by 7, so a copy of the pattern shifted by one byte never matches
     * it.
     */
    private fun pattern(size: Int) = ByteArray(size) { (it * 7 + 3).toByte() }

    @Test
    fun bytesCrossBlockBoundariesAndKeepTheirNeighbours() = runBlocking {
        val dev = device()
        assertEquals(128L, dev.blocks)
        // Fills all 128 blocks with 0x55 so that untouched bytes can be told from written ones.
        dev.writeBlocks(0, ByteArray(64 * 1024) { 0x55 })
        val data = pattern(1300)
        // Bytes 700 to 1999 span blocks 1 to 3 and start 188 bytes into block 1.
        assertEquals(1300, dev.writeData(700, data))
        val back = ByteArray(1300)
        dev.readData(700, back)
        assertArrayEquals(data, back)
        val block = ByteArray(512)
        assertTrue(dev.readBlocks(1, block))
        assertEquals(0x55.toByte(), block[0])
        assertEquals(data[0], block[700 - 512])
        val tail = ByteArray(3)
        // Byte 1999 is the last one written, so bytes 2000 and 2001 must still hold 0x55.
        dev.readData(1999, tail)
        assertArrayEquals(byteArrayOf(data[1299], 0x55, 0x55), tail)
        assertTrue(dev.matchData(700, data))
        assertFalse(dev.matchData(701, data))
        assertEquals(4, dev.readDataForJava(701, ByteArray(4)))
    }

    @Test
    fun nestedChildrenAddOffsetsAndClampToTheParent() = runBlocking {
        val dev = device()
        val child = ChildBlockDevice(dev, 100, 50)
        // Asking for 50 blocks at lba 100 gives the 28 blocks the 128-block parent has left.
        assertEquals(28L, child.blocks)
        val grandChild = ChildBlockDevice(child, 10, 5)
        // Offsets add: 100 + 10 = 110, so block 1 of the grandchild is block 111 of the parent.
        assertEquals(110L, grandChild.lba)
        assertTrue(grandChild.writeBlocks(1, pattern(512)))
        val root = ByteArray(512)
        dev.readBlocks(111, root)
        assertArrayEquals(pattern(512), root)
        // Blocks 4 and 5 of a 5-block child run past its end, so the write fails.
        assertFalse(grandChild.writeBlocks(4, ByteArray(1024)))
        assertFalse(child.readBlocks(28, ByteArray(512)))
        assertEquals(5, grandChild.writeData(510, byteArrayOf(1, 2, 3, 4, 5)))
        val back = ByteArray(5)
        dev.readData(110 * 512L + 510, back)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), back)
    }

    @Test
    fun fillZerosClearsTheRestOfAPartialBlock() = runBlocking {
        val dev = device()
        val child = ChildBlockDevice(dev, 0, 8)
        child.writeBlocks(0, ByteArray(512) { 9 })
        child.writeData(10, byteArrayOf(1), fillZeros = true)
        val block = ByteArray(512)
        child.readBlocks(0, block)
        // Byte 0 held 9 before the write, so reading 0 here shows that the rest of the written
        // block was zeroed rather than kept.
        assertEquals(0.toByte(), block[0])
        assertEquals(1.toByte(), block[10])
    }
}
