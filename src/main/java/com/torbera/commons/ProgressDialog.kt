/*
 * Shows a bottom-pinned progress dialog with an optional title, message, warning and cancel
 * button. It also has two bars, one for a total and one for a current step, or an indeterminate
 * spinner when no progress value is set. Callers create it with newInstance, feed values through
 * update, and show or dismiss it. show, dismiss, update, onResume and the lifecycle callbacks post
 * their work to QueuesManager.jobDialogsQueue instead of acting in place. update only stores
 * progress values; onViewCreated turns the stored fields into view state. The volatile isShown
 * flag keeps a second show from running.
 */
package com.torbera.commons

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.stackabledialogfragment.StackableDialogFragment
import java.util.Locale
import kotlin.math.roundToInt

class ProgressDialog : StackableDialogFragment() {
    /**
     * Written by update from a task on jobDialogsQueue and read by onViewCreated; a null title or
     * msg hides the matching text view.
     */
    @Volatile
    private var title: String? = null
    @Volatile
    private var msg: String? = null
    /**
     * A bar's layout is hidden only when both its cur and max are null, and the spinner shows only
     * when all four progress values are null.
     */
    @Volatile
    private var totalCur: Float? = null
    @Volatile
    private var totalMax: Float? = null
    @Volatile
    private var currentCur: Float? = null
    @Volatile
    private var currentMax: Float? = null
    /**
     * True from the moment show queues showNow or the fragment attaches, until dismiss or any of
     * onDetach, onDestroy, onCancel or onDismiss clears it; show does nothing while it is true.
     */
    @Volatile
    private var isShown = false
    /**
     * Run on jobUIQueue when the cancel button is clicked; the button is shown only if this is
     * non-null when the view is created.
     */
    @Volatile
    private var onCancel: (() -> Unit)? = null
    /**
     * View references stay null until onViewCreated binds them, so the safe calls skip update's
     * writes to them before that.
     */
    @Volatile
    private var tvWarning: TextView? = null
    @Volatile
    private var tvTitle: TextView? = null
    @Volatile
    private var tvMsg: TextView? = null
    @Volatile
    private var tvTotalPercentage: TextView? = null
    @Volatile
    private var tvCurrentPercentage: TextView? = null
    /**
     * Private and never reassigned here, so onViewCreated always makes the dialog non-cancelable
     * by back press or outside touch.
     */
    @Volatile
    private var cancelable: Boolean = false
    /**
     * Nothing in this class reassigns it, so onResume makes the window span the full width while
     * its height wraps the content.
     */
    @Volatile
    private var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
    @Volatile
    private var btnCancel: TextView? = null
    @Volatile
    private var progressBarTotalV: ProgressBar? = null
    @Volatile
    private var progressBarCurrentV: ProgressBar? = null
    @Volatile
    private var layoutTotalProgress: LinearLayout? = null
    @Volatile
    private var layoutCurrentProgress: LinearLayout? = null
    @Volatile
    private var circularProgressBar: ProgressBar? = null

    /**
     * Marks the dialog shown on attach too, so a fragment attached by any route still blocks a
     * later show.
     */
    override fun onAttach(context: Context) {
        QueuesManager.jobDialogsQueue.submit { this@ProgressDialog.isShown = true }
        super.onAttach(context)
    }

    /**
     * Each teardown callback clears isShown. Clearing it more than once is harmless, so the order
     * of detach, destroy, cancel and dismiss does not matter.
     */
    override fun onDetach() {
        super.onDetach()
        QueuesManager.jobDialogsQueue.submit { this@ProgressDialog.isShown = false }
    }

    override fun onDestroy() {
        super.onDestroy()
        QueuesManager.jobDialogsQueue.submit { this@ProgressDialog.isShown = false }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        QueuesManager.jobDialogsQueue.submit { this@ProgressDialog.isShown = false }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        QueuesManager.jobDialogsQueue.submit { this@ProgressDialog.isShown = false }
    }

    override fun onResume() {
        super.onResume()
        QueuesManager.jobDialogsQueue.submit {
            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Returns the layout whose ids onViewCreated looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.progress_dialog
    }

    override fun isPinnedToBottom(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * The only place stored progress values reach the bars and percentage text. An update made
     * after the view exists therefore changes the title, message and warning at once, but not the
     * bars.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            isCancelable = cancelable
            tvWarning = view.findViewById(R.id.tv_warning)
            tvTitle = view.findViewById(R.id.tv_title)
            tvMsg = view.findViewById(R.id.tv_msg)
            tvTotalPercentage = view.findViewById(R.id.tv_total_percentage)
            tvCurrentPercentage = view.findViewById(R.id.tv_current_percentage)
            circularProgressBar = view.findViewById(R.id.circularProgressBar)
            progressBarTotalV = view.findViewById(R.id.progressBarTotalV)
            progressBarCurrentV = view.findViewById(R.id.progressBarCurrentV)
            btnCancel = view.findViewById(R.id.btn_cancel)
            layoutTotalProgress = view.findViewById(R.id.layout_total_progress)
            layoutCurrentProgress = view.findViewById(R.id.layout_current_progress)

            // A fresh instance has all four values null, so both bar layouts are hidden and only
            // the spinner shows; setting only totalMax = 10f shows the total layout and hides the
            // spinner.
            layoutTotalProgress?.visibility =
                if (totalCur == null && totalMax == null) View.GONE else View.VISIBLE
            layoutCurrentProgress?.visibility =
                if (currentCur == null && currentMax == null) View.GONE else View.VISIBLE
            circularProgressBar?.visibility =
                if (totalCur == null && totalMax == null && currentCur == null && currentMax == null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // The listener reads onCancel at click time, so the callback last stored by update is
            // the one run.
            if (onCancel == null) {
                btnCancel?.visibility = View.GONE
            } else {
                btnCancel?.visibility = View.VISIBLE
                btnCancel?.setOnClickListener { view ->
                    QueuesManager.jobUIQueue.submit {
                        onCancel?.invoke()
                    }
                }
            }
            if (title != null) {
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = title
            } else {
                tvTitle?.visibility = View.GONE
            }
            if (msg != null) {
                tvMsg?.visibility = View.VISIBLE
                tvMsg?.text = msg
            } else {
                tvMsg?.visibility = View.GONE
            }
            // Each of the four blocks rewrites one half of the "cur/max" text and keeps the other
            // half by parsing what the view already shows. The text must hold a slash with a
            // number on each side. Otherwise split().get() or toFloat throws, the exception goes
            // to Crashlytics, and the text and bar stay unchanged.
            if (totalCur != null) {
                try {
                    val shownMax = tvTotalPercentage?.text?.split("/")?.get(1)?.toFloat()
                    // The "% .02f" format gives two decimals and a leading space for non-negative
                    // values, so 42.5f becomes " 42.50"; toFloat accepts that space when a later
                    // block parses it back.
                    tvTotalPercentage?.text = (String.format(
                        Locale.US,
                        "% .02f",
                        totalCur
                    ) + "/" + String.format(
                        Locale.US, "% .02f", shownMax
                    ))
                    // roundToInt rounds ties upward, so 42.5f sets progress 43.
                    progressBarTotalV?.progress = totalCur?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            if (currentCur != null) {
                try {
                    val shownMax = tvCurrentPercentage?.text?.split("/")?.get(1)?.toFloat()
                    tvCurrentPercentage?.text = String.format(
                        Locale.US, "% .02f", currentCur
                    ) + "/" + String.format(
                        Locale.US, "% .02f", shownMax
                    )
                    progressBarCurrentV?.progress = currentCur?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            // Runs after the cur block and reads back the cur just written: totalCur = 3f and
            // totalMax = 10f end as " 3.00/ 10.00", with progress 3 and max 10.
            if (totalMax != null) {
                try {
                    val shownCur = tvTotalPercentage?.text?.split("/")?.get(0)?.toFloat()
                    tvTotalPercentage?.text = (String.format(
                        Locale.US,
                        "% .02f",
                        shownCur
                    ) + "/" + String.format(
                        Locale.US, "% .02f", totalMax
                    ))
                    progressBarTotalV?.max = totalMax?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            if (currentMax != null) {
                try {
                    val shownCur = tvCurrentPercentage?.text?.split("/")?.get(0)?.toFloat()
                    tvCurrentPercentage?.text = String.format(
                        Locale.US, "% .02f", shownCur
                    ) + "/" + String.format(
                        Locale.US, "% .02f", currentMax
                    )
                    progressBarCurrentV?.max = currentMax?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        } catch (e: Exception) {
            // A failure while binding is only printed, and the views bound before it keep their
            // state.
            e.printStackTrace()
        }
        // Called after binding, whether or not binding threw.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        QueuesManager.jobDialogsQueue.submit {
            // isShown guards against showing twice. It is set before showNow, so a second queued
            // show is skipped even if the first has not attached yet. A failure inside showNow
            // is swallowed by runCatching and clears isShown, so a later show can try again.
            if (!this@ProgressDialog.isShown) {
                this@ProgressDialog.isShown = true
                kotlin.runCatching {
                    super.showNow(manager, tag)
                }.onFailure { this@ProgressDialog.isShown = false }
            }
        }
    }

    /**
     * Clears isShown in the same queued task as dismissNow, so a show queued after this one can
     * run again.
     */
    override fun dismiss() {
        QueuesManager.jobDialogsQueue.submit {
            this@ProgressDialog.isShown = false
            super.dismissNow()
        }
    }

    /**
     * Every parameter except mOnCancel defaults to null, so leaving one out clears it: update(msg
     * = "x") hides the title and drops all progress values. mOnCancel defaults to the current
     * onCancel, read at call time, so leaving it out keeps the callback.
     */
    fun update(
        title: String? = null,
        msg: String? = null,
        totalCur: Float? = null,
        totalMax: Float? = null,
        currentCur: Float? = null,
        currentMax: Float? = null,
        showWarning: Boolean = false,
        mOnCancel: (() -> Unit)? = this.onCancel
    ) {
        QueuesManager.jobDialogsQueue.submit {
            // Only turns the warning on; passing false leaves it as it was.
            if (showWarning) {
                tvWarning?.visibility = View.VISIBLE
            }
            this@ProgressDialog.title = title
            tvTitle?.text = title
            tvTitle?.visibility = if (title != null) View.VISIBLE else View.GONE
            this@ProgressDialog.msg = msg
            tvMsg?.text = msg
            tvMsg?.visibility = if (msg != null) View.VISIBLE else View.GONE
            // Progress values are only stored here; they reach the bars when onViewCreated next
            // runs.
            this@ProgressDialog.totalCur = totalCur
            this@ProgressDialog.totalMax = totalMax
            this@ProgressDialog.currentCur = currentCur
            this@ProgressDialog.currentMax = currentMax
            this@ProgressDialog.onCancel = mOnCancel
        }
    }

    companion object {
        /**
         * The returned dialog has every field at its default: no title, message or cancel button,
         * not cancelable, and only the spinner once shown.
         */
        fun newInstance(): ProgressDialog {
            return ProgressDialog()
        }
    }
}
