/*
 * Operation outcomes; OpCallback exposes an error message only for FAILED.
 */
package com.torbera.filesystems.fs

enum class OpResult {
    SUCCESS,
    FAILED,
    CANCELED,
    ERROR_EXIST
}
