/*
 * File-level constants fixing reserved sectors, FAT count, backup boot sector and burst size.
 */
package com.torbera.filesystems.fs.fat

private const val reservedSectorsCount : Short = 32;
private const val numOfFats : Byte = 2;
private const val backupBootSector : Short = 6;
private const val burstSize : Short = 128; //(128*512 = 64kb)
