// Stand-in for com.developer.filepicker (a file-picker library no registry serves): the picker
// dialog, which is com.github.angads25:filepicker's dialog with the same calls.
package com.developer.filepicker.view

import android.content.Context
import com.developer.filepicker.model.DialogProperties

class FilePickerDialog(context: Context, properties: DialogProperties, themeResId: Int) :
    com.github.angads25.filepicker.view.FilePickerDialog(context, properties, themeResId)
