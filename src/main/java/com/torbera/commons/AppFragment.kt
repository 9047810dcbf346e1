/*
 * Base fragment that makes subclasses handle back presses through a suspending function returning
 * a Boolean.
 */
package com.torbera.commons

import androidx.fragment.app.Fragment

abstract class AppFragment : Fragment() {
    abstract suspend fun onBackPressed(): Boolean
}
