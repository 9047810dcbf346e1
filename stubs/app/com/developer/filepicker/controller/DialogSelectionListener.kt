// Stand-in for com.developer.filepicker (a file-picker library no registry serves): the callback
// that gets the chosen paths, the same as com.github.angads25:filepicker's.
package com.developer.filepicker.controller

interface DialogSelectionListener : com.github.angads25.filepicker.controller.DialogSelectionListener
