/*
 * Exception carrying an error code; the default message appends that code's name.
 */
package com.torbera.commons.windows

import androidx.annotation.Keep
import i5.b as ErrorCode

@Keep
class WimLibException(val errorCode: ErrorCode, message: String = "WimLib error: ${errorCode.name}") : Exception(message)
