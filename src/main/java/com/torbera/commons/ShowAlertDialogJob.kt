package com.torbera.commons

import android.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The block that Utils.showAlertDialog queues on the dialogs queue: once the alert dialog shown
 * before it has closed, it shows this one on the current activity (with none, nothing is shown)
 * and keeps it in Utils.alertDialog. A button runs its action and closes the dialog; back runs
 * onCancel.
 */
class ShowAlertDialogJob(
    private val title: String,
    private val msg: String,
    private val okTxt: String?,
    private val cancelTxt: String?,
    private val onOK: (() -> Unit)?,
    private val onCancel: (() -> Unit)?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Waits first, so that this dialog does not replace Utils.alertDialog while the previous
        // one is still open.
        awaitAlertDialogClosed()
        val activity = MyActivity.getInstance() ?: return
        Utils.alertDialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .apply {
                // A button is added only when its text is given; with neither text the dialog has
                // no buttons.
                okTxt?.let { setPositiveButton(it) { _, _ -> onOK?.invoke() } }
                cancelTxt?.let { setNegativeButton(it) { _, _ -> onCancel?.invoke() } }
            }
            .setOnCancelListener { onCancel?.invoke() }
            .show()
    }
}

/**
 * Suspends while Utils.alertDialog is showing, so queued dialogs appear one after another.
 */
internal suspend fun awaitAlertDialogClosed() {
    val previous = Utils.alertDialog ?: return
    if (previous.isShowing) {
        // Resumed when the previous dialog is dismissed, and only if the waiting coroutine is
        // still active; this listener replaces any dismiss listener set earlier.
        suspendCancellableCoroutine { continuation ->
            previous.setOnDismissListener { if (continuation.isActive) continuation.resume(Unit) }
        }
    }
}
