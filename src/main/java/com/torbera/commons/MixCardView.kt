/*
 * A CardView that accepts at most one click per second and ignores clicks while the top fragment
 * is a ProgressDialog or CoinsDialog. lastClickTime records the last accepted click, and the
 * listener and the synchronized performClick both measure the gap from it.
 */
package com.torbera.commons

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView

class MixCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    @Volatile
    private var lastClickTime : Long = 0
    /**
     * Milliseconds that must pass after lastClickTime before another click is accepted.
     */
    private val clickInterval = 1_000L

    init {
        this.setOnClickListener {
            if (isClickable) {
                lastClickTime = System.currentTimeMillis()
                performClick()
            }
        }
    }

    @Synchronized
    override fun isClickable(): Boolean {
        return System.currentTimeMillis() - lastClickTime >= clickInterval
    }

    @Synchronized
    override fun performClick(): Boolean {
        // Returns false when there is no instance, fragment manager or fragment to check.
        val lastFragment = MyActivity.instance?.supportFragmentManager?.fragments?.lastOrNull() ?: return false
        return if ((lastFragment is ProgressDialog) || (lastFragment is CoinsDialog)){
            false
        }else{
            if (System.currentTimeMillis() - lastClickTime >= clickInterval) {
                lastClickTime = System.currentTimeMillis()
                super.performClick()
            } else {
                false
            }
        }
    }
}
