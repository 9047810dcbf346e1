// Stand-in for the one call the app makes into the Mintegral ad SDK (an ad service, not rebuilt
// here): its error reporter, which prints the stack trace.
package com.mbridge.msdk.video.signal.communication

object b {
    @JvmStatic
    fun s(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
