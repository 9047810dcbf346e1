/*
 * Defines one shared byte-array constant.
 */
package com.torbera.filesystems.mssys.bytes

/**
 * Space-padded to 11 chars; each char code is truncated to one byte.
 */
val NO_NAME_LABEL = charArrayOf(*"NO NAME    ".toCharArray()).map { char -> char.code.toByte() }.toByteArray()
