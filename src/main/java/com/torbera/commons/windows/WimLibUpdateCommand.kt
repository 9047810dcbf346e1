/*
 * Models update commands as a sealed hierarchy: each subclass passes its own fixed WimLibUpdateOp
 * to the base, so a command's op always matches its kind, and every flag field defaults to zero.
 */
package com.torbera.commons.windows

import androidx.annotation.Keep

@Keep
sealed class WimLibUpdateCommand(val op: WimLibUpdateOp) {
    @Keep
    data class Add(val fsSourcePath: String, val wimTargetPath: String, val addFlags: Int = 0) : WimLibUpdateCommand(WimLibUpdateOp.ADD)

    @Keep
    data class Delete(val wimPath: String, val deleteFlags: Int = 0) : WimLibUpdateCommand(WimLibUpdateOp.DELETE)

    @Keep
    data class Rename(val wimSourcePath: String, val wimTargetPath: String, val renameFlags: Int = 0) : WimLibUpdateCommand(WimLibUpdateOp.RENAME)
}
