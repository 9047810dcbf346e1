/*
 * Shows a progress panel with an optional title and message, a total and a current determinate
 * bar, an indeterminate spinner and an optional cancel button. Callers fill the public fields
 * before the view exists, and onViewCreated finds the views and uses those fields to decide which
 * parts are visible and what they show. Later changes go through update, which posts its work to
 * QueuesManager.jobDialogsQueue, stores the new values in the fields and writes them into the
 * views. View references stay null until onViewCreated runs, so the safe calls turn any earlier
 * view change into a no-op while the fields still keep the values.
 */
package com.torbera.commons

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import kotlin.math.roundToInt

class ProgressFragment : Fragment() {
    @Volatile
    var title: String? = null
    @Volatile
    var msg: String? = null
    /**
     * The total pair: a non-null value in either field shows the total row, and the spinner is
     * shown at creation only when this pair and the current pair are all null.
     */
    @Volatile
    var totalCur: Float? = null
    @Volatile
    var totalMax: Float? = null
    @Volatile
    var currentCur: Float? = null
    @Volatile
    var currentMax: Float? = null
    /**
     * Run when the cancel button is clicked; it is read at click time, so a later update that
     * replaces it changes what the existing button does.
     */
    @Volatile
    var onCancel: (() -> Unit)? = null
    @Volatile
    var progressBarTotalV: ProgressBar? = null
    @Volatile
    var progressBarCurrentV: ProgressBar? = null
    @Volatile
    var tvWarning: TextView? = null
    @Volatile
    var tvTitle: TextView? = null
    @Volatile
    var tvMsg: TextView? = null
    @Volatile
    var tvTotalPercentage: TextView? = null
    @Volatile
    var tvCurrentPercentage: TextView? = null
    @Volatile
    var btnCancel: TextView? = null
    @Volatile
    var layoutTotalProgress: LinearLayout? = null
    @Volatile
    var layoutCurrentProgress: LinearLayout? = null
    @Volatile
    var circularProgressBar: ProgressBar? = null
    /**
     * This class only ever clears the flag, in onDetach.
     */
    @Volatile
    var isShown: Boolean = false

    companion object {
        fun newInstance(): ProgressFragment {
            return ProgressFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.progress_dialog, container, false)
    }



    override fun onDetach() {
        super.onDetach()
        // The flag is cleared through the same dialogs queue that update posts to, rather than
        // directly during detach.
        QueuesManager.jobDialogsQueue.submit {
            // Release isShown Flag
            isShown = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            view.setBackgroundColor(Color.TRANSPARENT)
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
            // Example: totalCur = 3f with the other three null shows the total row, hides the
            // current row and, per the next statement, hides the spinner.
            layoutTotalProgress?.visibility = if (totalCur == null && totalMax == null) View.GONE else View.VISIBLE
            layoutCurrentProgress?.visibility = if (currentCur == null && currentMax == null) View.GONE else View.VISIBLE
            circularProgressBar?.visibility =
                if (totalCur == null && totalMax == null && currentCur == null && currentMax == null) View.VISIBLE else View.GONE
            if (onCancel == null) {
                btnCancel?.visibility = View.GONE
            } else {
                btnCancel?.visibility = View.VISIBLE
                // The click moves onto jobUIQueue before running the callback.
                btnCancel?.setOnClickListener {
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
            // The max half is parsed from whatever the label currently shows after the "/" (the
            // local totalMax shadows the field), and both halves are rewritten with "% .02f",
            // which gives two decimals and a leading space for non-negative values, e.g. 3f
            // becomes " 3.00". A label with no "/" makes get(1) throw; Crashlytics records it and
            // the rest of the block, including the bar progress, is skipped.
            if (totalCur != null) {
                try {
                    val totalMaxStr = tvTotalPercentage?.text?.split("/")?.get(1)
                    val totalMax = totalMaxStr?.toFloat()
                    tvTotalPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        totalCur
                    ) + "/" + String.format(Locale.US, "% .02f", totalMax)
                    // ProgressBar takes whole numbers, so the float is rounded: 2.5f gives 3.
                    progressBarTotalV?.progress = totalCur?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            if (currentCur != null) {
                try {
                    val currentMaxStr = tvCurrentPercentage?.text?.split("/")?.get(1)
                    val currentMax = currentMaxStr?.toFloat()
                    tvCurrentPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        currentCur
                    ) + "/" + String.format(Locale.US, "% .02f", currentMax)
                    progressBarCurrentV?.progress = currentCur?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            // Runs after the totalCur block and parses the current half back out of the text that
            // block just wrote (toFloat accepts the leading space), so with totalCur = 3f,
            // totalMax = 10f and a label of the form a/b the final text is " 3.00/ 10.00" and the
            // bar max is 10.
            if (totalMax != null) {
                try {
                    val totalCurStr = tvTotalPercentage?.text?.split("/")?.get(0)
                    val totalCur = totalCurStr?.toFloat()
                    tvTotalPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        totalCur
                    ) + "/" + String.format(Locale.US, "% .02f", totalMax)
                    progressBarTotalV?.max = totalMax?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            // Same as the total case: the current half comes from the label written just above, so
            // both stored values end up in it.
            if (currentMax != null) {
                try {
                    val currentCur = tvCurrentPercentage?.text?.split("/")?.get(0)?.toFloat()
                    tvCurrentPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        currentCur
                    ) + "/" + String.format(Locale.US, "% .02f", currentMax)
                    progressBarCurrentV?.max = currentMax?.roundToInt() ?: 0
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        } catch (e: Exception) {
            // Any other failure only prints a stack trace and leaves the views not yet set up as
            // the layout defines them.
            e.printStackTrace()
        }
    }

    /**
     * A null argument means leave unchanged, so nothing here hides or clears a part. mOnCancel
     * defaults to the onCancel stored at the moment update is called. All work runs later in a job
     * on jobDialogsQueue, so the fields change only once that job runs.
     */
    fun update(
        title: String? = null,
        msg: String? = null,
        totalCur: Float? = null,
        totalMax: Float? = null,
        currentCur: Float? = null,
        currentMax: Float? = null,
        showWarning: Boolean = true,
        mOnCancel: (() -> Unit)? = onCancel
    ) {
        QueuesManager.jobDialogsQueue.submit {
            // With the default showWarning = true, each call shows the warning text and the
            // spinner, even while bars are visible.
            if (showWarning) {
                tvWarning?.visibility = View.VISIBLE
                circularProgressBar?.visibility = View.VISIBLE
            }
            if (title != null) {
                this@ProgressFragment.title = title
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = title
            }
            if (msg != null) {
                this@ProgressFragment.msg = msg
                tvMsg?.visibility = View.VISIBLE
                tvMsg?.text = msg
            }
            // The label is rewritten only when the other half is already stored; otherwise just
            // the bar moves. Example: with totalMax stored as 10f, update(totalCur = 4f) gives "
            // 4.00/ 10.00" and progress 4.
            if (totalCur != null) {
                layoutTotalProgress?.visibility = View.VISIBLE
                progressBarTotalV?.visibility = View.VISIBLE
                this@ProgressFragment.totalCur = totalCur
                this@ProgressFragment.totalMax?.let {
                    tvTotalPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        totalCur
                    ) + "/" + String.format(Locale.US, "% .02f", it)
                }
                progressBarTotalV?.progress = totalCur?.roundToInt() ?: 0
            }
            if (currentCur != null) {
                layoutCurrentProgress?.visibility = View.VISIBLE
                progressBarCurrentV?.visibility = View.VISIBLE
                this@ProgressFragment.currentCur = currentCur
                this@ProgressFragment.currentMax?.let {
                    tvCurrentPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        currentCur
                    ) + "/" + String.format(Locale.US, "% .02f", it)
                }
                progressBarCurrentV?.progress = currentCur?.roundToInt() ?: 0
            }
            // When one call passes both cur and max, the cur block above has already used the old
            // stored max; this block then rewrites the label with the new one.
            if (totalMax != null) {
                layoutTotalProgress?.visibility = View.VISIBLE
                progressBarTotalV?.visibility = View.VISIBLE
                this@ProgressFragment.totalMax = totalMax
                this@ProgressFragment.totalCur?.let {
                    tvTotalPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        it
                    ) + "/" + String.format(Locale.US, "% .02f", totalMax)
                }
                progressBarTotalV?.max = totalMax?.roundToInt() ?: 0
            }
            if (currentMax != null) {
                layoutCurrentProgress?.visibility = View.VISIBLE
                progressBarCurrentV?.visibility = View.VISIBLE
                this@ProgressFragment.currentMax = currentMax
                this@ProgressFragment.currentCur?.let {
                    tvCurrentPercentage?.text = String.format(
                        Locale.US,
                        "% .02f",
                        it
                    ) + "/" + String.format(Locale.US, "% .02f", currentMax)
                }
                progressBarCurrentV?.max = currentMax?.roundToInt() ?: 0
            }
            // Unlike the listener set in onViewCreated, this one calls onCancel directly on the
            // click thread instead of through jobUIQueue. Passing null never hides the button or
            // clears the stored callback.
            if (mOnCancel != null) {
                btnCancel?.visibility = View.VISIBLE
                onCancel = mOnCancel
                btnCancel?.setOnClickListener {
                    onCancel?.invoke()
                }
            }
        }
    }
}
