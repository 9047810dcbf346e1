package com.torbera.filesystems.pt

import java.nio.ByteBuffer

/**
 * Reads the 3-byte CHS form in which byte 0 is the head, the top 2 bits of byte 1 are cylinder
 * bits 9-8, the low 6 bits of byte 1 are the sector, and byte 2 is cylinder bits 7-0.
 */
fun ByteBuffer.getChs() : Chs{
    val binaryChs = ByteArray(3)
    get(binaryChs)
    val binaryString = binaryChs.toBinaryString()
    if(binaryString.length != 24) throw Exception("Error CHS LENGTH")
    val head = binaryString.substring(0, 8)
    val sector = binaryString.substring(10, 16)
    // Joins the two cylinder bits with the low byte to give a 10-bit value from 0 to 1023.
    val cylinder = binaryString.substring(8,10)+binaryString.substring(16)

    if(head.length != 8) throw Exception("Error CHS head LENGTH")
    if(sector.length != 6) throw Exception("Error CHS sector LENGTH")
    if(cylinder.length != 10) throw Exception("Error CHS cylinder LENGTH")
    return Chs(java.lang.Integer.parseInt(cylinder, 2),
        java.lang.Integer.parseInt(head, 2),
        java.lang.Integer.parseInt( sector, 2))
}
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
 * Writes the layout that getChs reads. Values wider than their fields (head over 255, sector over
 * 63, cylinder over 1023) give longer strings, so the bytes shift and come out wrong.
 */
fun Chs.toByteArray() : ByteArray{
    val head = String.format("%8s", java.lang.Integer.toBinaryString(this.head)).replace(' ', '0')
    val sector = String.format("%6s", java.lang.Integer.toBinaryString(this.sector)).replace(' ', '0')
    val cylinder = String.format("%10s", java.lang.Integer.toBinaryString(this.cylinder)).replace(' ', '0')
    val cylinderPart1 = cylinder.substring(0, 2)
    val cylinderPart2 = cylinder.substring(2 ,10)
    val total = head+cylinderPart1+sector+ cylinderPart2
    val partialNumbers = ByteArray(3)
    // Splits the 24-bit string into three 8-bit slices. parseInt returns up to 255, and toByte
    // wraps that into a signed byte.
    for(i in 0..2){
        val binaryNum = total.substring(i*8, (i+1)*8)
        partialNumbers[i] = java.lang.Integer.parseInt(binaryNum, 2).toByte()
    }
    return partialNumbers
}
