package com.torbera.commons.windows

import androidx.annotation.Keep

/**
 * Flags for WimLib update operations, combined into a bit mask.
 */
@Keep
enum class WimLibUpdateFlag(val value: Int) {
    SEND_PROGRESS(0x00000001);

    companion object {
        @Keep
        fun combine(vararg flags: WimLibUpdateFlag): Int = flags.fold(0) { acc, f -> acc or f.value }
    }
}
