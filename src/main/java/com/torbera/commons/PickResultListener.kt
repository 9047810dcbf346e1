package com.torbera.commons

import com.developer.filepicker.controller.DialogSelectionListener

/**
 * Gets the paths chosen in the library file dialog that the pickers fall back to and hands them
 * to Utils: type 0 a file, 1 a directory, 2 several files.
 */
class PickResultListener(
    private val resultInfo: LinkedHashMap<String, Any>,
    private val onFinished: (Map<String, Any>) -> Unit,
    private val type: Int
) : DialogSelectionListener {

    /**
     * files may be null and is passed on unchanged; any type other than 0 or 1 is handled as
     * several files.
     */
    override fun onSelectedFilePaths(files: Array<String>?) {
        when (type) {
            0 -> Utils.processPickFileResult(resultInfo, onFinished, files)
            1 -> Utils.processPickDirectoryResult(resultInfo, onFinished, files)
            else -> Utils.processPickMultiFilesResult(resultInfo, onFinished, files)
        }
    }
}
