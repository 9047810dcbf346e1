// Stand-in for com.developer.filepicker (a file-picker library no registry serves): the picker's
// settings, handed on to com.github.angads25:filepicker, whose settings hold the same fields.
package com.developer.filepicker.model

open class DialogProperties : com.github.angads25.filepicker.model.DialogProperties() {
    /** Kept for the callers: angads25's picker has no such setting. */
    @JvmField
    var show_hidden_files: Boolean = false
}
