package com.torbera.commons

import android.app.AlertDialog
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope

/**
 * The block that Utils.showInputTextDialog queues on the dialogs queue: like ShowAlertDialogJob,
 * with a text field holding inputText (hintText as its hint); OK gives onOK the text entered.
 */
class ShowInputTextDialogJob(
    private val inputText: String?,
    private val hintText: String?,
    private val title: String,
    private val okTxt: String,
    private val cancelTxt: String?,
    private val onOK: ((String) -> Unit)?,
    private val onCancel: (() -> Unit)?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        awaitAlertDialogClosed()
        val activity = MyActivity.getInstance() ?: return
        // Built on the activity so that it takes the activity's theme; a null inputText leaves the
        // field empty.
        val editText = EditText(activity).apply {
            setText(inputText)
            hint = hintText
        }
        // Unlike ShowAlertDialogJob, OK is always present, and the text is read when OK is tapped,
        // not when the dialog is built.
        Utils.alertDialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton(okTxt) { _, _ -> onOK?.invoke(editText.text.toString()) }
            .apply { cancelTxt?.let { setNegativeButton(it) { _, _ -> onCancel?.invoke() } } }
            .setOnCancelListener { onCancel?.invoke() }
            .show()
    }
}
