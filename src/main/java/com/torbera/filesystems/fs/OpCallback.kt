/*
 * Holds an operation's outcome, an optional typed value and an error message; the message getter
 * gives a value only once the result is FAILED.
 */
package com.torbera.filesystems.fs

class OpCallback<T> private constructor() {

    constructor(
        result: OpResult,
        value: T? = null,
        message: String? = null
    ) : this() {
        this.result = result
        this.value = value
        this.error = message
    }

    lateinit var result: OpResult
    var value: T? = null
    var error: String? = null
        get() {
            // Checking isInitialized first makes error read null instead of throwing before result
            // is set; e.g. SUCCESS with message "x" still reads null.
            return if (!this::result.isInitialized || result != OpResult.FAILED) {
                null
            } else if (field.isNullOrEmpty()) {
                // Fall back to a non-empty String value, otherwise a generic message
                if (value is String && (value as String).isNotEmpty()) value as String
                else "unknown error"
            } else {
                field
            }
        }
}
