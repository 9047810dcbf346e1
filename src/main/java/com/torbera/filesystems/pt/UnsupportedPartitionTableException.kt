/*
 * Thrown by GuidPartitionTable.read when neither GPT header passes its checks.
 */
package com.torbera.filesystems.pt

import java.io.IOException

class UnsupportedPartitionTableException : IOException()
