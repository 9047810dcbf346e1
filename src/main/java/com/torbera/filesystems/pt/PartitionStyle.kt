/*
 * PARTITION_STYLE_MBR and PARTITION_STYLE_RAW both take the plain MBR path in
 * MbrPartitionTable.writeTo.
 */
package com.torbera.filesystems.pt

enum class PartitionStyle {
    PARTITION_STYLE_MBR,
    PARTITION_STYLE_GPT,
    PARTITION_STYLE_RAW
}
