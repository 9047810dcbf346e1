/*
 * Accumulates the deltas passed to add into a running total and reports it to update as an
 * absolute value; nothing here resets it.
 */
package com.torbera.filesystems.utils

abstract class ProgressCallback {
    private var currentProgress = 0L

    abstract fun start(total: Long)
    abstract fun complete()
    abstract fun update(current: Long)

    fun add(delta: Long) {
        currentProgress += delta
        update(currentProgress)
    }
}
