package com.torbera.commons.windows

import androidx.annotation.Keep

/** Operation kind of a [WimLibUpdateCommand], with its numeric value. */
@Keep
enum class WimLibUpdateOp(val value: Int) {
    ADD(0),
    DELETE(1),
    RENAME(2)
}
