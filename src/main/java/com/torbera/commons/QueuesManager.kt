/*
 * Holds the app-wide job queues: two run on the main dispatcher, one on IO.
 */
package com.torbera.commons

import kotlinx.coroutines.Dispatchers

object QueuesManager {
    val jobUIQueue = JobQueue(true, Dispatchers.Main)
    val jobDialogsQueue = JobQueue(true, Dispatchers.Main)
    val jobIOQueue = JobQueue(runInDispatcher = Dispatchers.IO)
}
