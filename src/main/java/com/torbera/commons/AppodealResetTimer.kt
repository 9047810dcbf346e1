/*
 * Counts down MAX_WAITING_SEC seconds (60,000 ms) in one-second ticks, handing the shared timer
 * reference to a main-scope task on each tick and the duration at the end.
 */
package com.torbera.commons

import android.os.CountDownTimer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AppodealResetTimer(private val timer: Ref.ObjectRef<CountDownTimer>) : CountDownTimer(AppodealHelper.MAX_WAITING_SEC*1000L, 1000){
    override fun onTick(millisUntilFinished: Long) {
        MainScope().launch {
            TimerTickTask(timer)

        }
    }

    override fun onFinish() {
        MainScope().launch {
            TimerFinishTask(AppodealHelper.MAX_WAITING_SEC)
        }
    }

}
