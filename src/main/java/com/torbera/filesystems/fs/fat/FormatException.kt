/*
 * An IOException subtype whose four constructors pass message and cause, in each combination, to
 * IOException.
 */
package com.torbera.filesystems.fs.fat

import java.io.IOException

class FormatException : IOException {
    constructor() {}

    constructor(message: String) : super(message) {}

    constructor(cause: Throwable) : super(cause) {}

    constructor(message: String, cause: Throwable) : super(message, cause) {}
}
