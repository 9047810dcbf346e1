/*
 * Holds an integer error code together with a long handle, compared by value.
 */
package com.torbera.commons.windows

import androidx.annotation.Keep

@Keep
data class OpenWimResult(val errorCode: Int, val handle: Long)
