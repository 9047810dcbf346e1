package com.torbera.stackabledialogfragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment

/**
 * A DialogFragment whose content is the layout getLayoutId() names, in a window without a title
 * or frame (the layout draws its own background), at the bottom of the screen when
 * isPinnedToBottom(). Several can be shown at once, each over the last.
 */
abstract class StackableDialogFragment : DialogFragment() {

    abstract fun getLayoutId(): Int

    open fun isPinnedToBottom(): Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // Window features must be requested before content is set, and the dialog has none yet
            // here.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Only the layout's own background shows around the content.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (isPinnedToBottom()) window?.setGravity(Gravity.BOTTOM)
        }

    /**
     * Dismisses like DialogFragment.dismiss() and runs the removal at once (the DialogFragment of
     * this fragment library has no dismissNow of its own).
     */
    open fun dismissNow() {
        super.dismiss()
        // Runs the queued removal before returning, so the fragment is gone when this ends.
        parentFragmentManager.executePendingTransactions()
    }

    /**
     * Not attached to container; the fragment attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)
}
