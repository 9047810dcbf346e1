/*
 * Tests that JobQueue runs its blocks one at a time, and the withTimeout helper that takes an
 * explicit scope. The first test submits blocks whose delays would reverse their end order if they
 * overlapped, then checks the events are strictly serial. The second checks that a timeout cancels
 * the block and rethrows TimeoutCancellationException.
 */
package com.torbera.commons

import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JobQueueTest {
    @Test
    fun blocksRunOneAtATimeInSubmissionOrder() = runBlocking {
        // The queue runs its blocks on a single-thread executor.
        val queue = JobQueue(runInDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        val events = Collections.synchronizedList(mutableListOf<String>())
        val done = CompletableDeferred<Unit>()
        // the first block waits longest: run together, they would end in the reverse order
        for (i in 1..3) queue.submit { events.add("start $i"); delay(40L * (4 - i)); events.add("end $i") }
        // submitAsync waits its turn too, and gives the block's result
        assertEquals(7, queue.submitAsync { events.add("async"); 7 })
        // This last block can only run after every earlier one, so completing done marks the end
        // of the queue.
        queue.submit { done.complete(Unit) }
        done.await()
        assertEquals(listOf("start 1", "end 1", "start 2", "end 2", "start 3", "end 3", "async"), events)
    }

    @Test
    fun withTimeoutCancelsTheBlockAndRethrows() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val cancelled = CompletableDeferred<Unit>()
        assertThrows(TimeoutCancellationException::class.java) {
            // The finally runs when cancellation reaches the delay, so completing cancelled shows
            // the block was really cancelled.
            runBlocking { withTimeout(50, scope) { try { delay(10_000) } finally { cancelled.complete(Unit) } } }
        }
        // Waits, for at most 5 s, until that cancellation has happened.
        withTimeout(5_000, scope) { cancelled.await() }
        // A block that finishes in time returns its value.
        assertEquals("ok", withTimeout(5_000, scope) { "ok" })
    }
}
