package com.torbera.commons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that ignores a click if it comes within one second of the last accepted click, like
 * MixCardView.
 */
class MixButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    @Volatile
    private var lastClickTime : Long = 0
    private val clickInterval = 1_000L

    @Synchronized
    override fun performClick(): Boolean {
        // Measured from the last accepted click, since a rejected click leaves lastClickTime
        // unchanged; the first click always passes because lastClickTime starts at 0.
        if (System.currentTimeMillis() - lastClickTime < clickInterval) {
            return false
        }
        lastClickTime = System.currentTimeMillis()
        return super.performClick()
    }
}
