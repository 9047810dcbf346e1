package com.torbera.commons

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch

/**
 * Runs submitted blocks one at a time through a channel. With requireUI the loop is runUiLoop,
 * otherwise runWorkerLoop.
 */
class JobQueue(requireUI : Boolean = false, val runInDispatcher : CoroutineDispatcher) {

    @Volatile
    private var currentJob : Job? = null

    /**
     * UNLIMITED means send never suspends because the queue is full.
     */
    private val queue = Channel<Job>(Channel.UNLIMITED)

    private val supervisorJob = SupervisorJob()

    private val scope = CoroutineScope(runInDispatcher + supervisorJob)

    init {
        if(requireUI){
            CoroutineScope(Dispatchers.Default).launch { runUiLoop(this@JobQueue) }.start()
        }else{
            scope.launch { runWorkerLoop(this@JobQueue) }
        }
    }

    /**
     * Cancels the current job and the queue permanently. Later submissions cannot be delivered.
     */
    fun cancel(){
        try {
            currentJob?.cancel()
        }catch (e : Exception){

        }
        try{
            supervisorJob.cancel()
        }catch (e : Exception){

        }
        try {
            queue.cancel()
        }catch (e : Exception){

        }
    }

    /**
     * Like cancel(), but cancels only supervisorJob's children, leaving supervisorJob itself
     * active.
     */
    fun reset(){
        try {
            currentJob?.cancel()
        }catch (e : Exception){

        }
        try{
            supervisorJob.cancelChildren()
        }catch (e : Exception){

        }
        try {
            queue.cancel()
        }catch (e : Exception){

        }
    }

    /**
     * LAZY so the block does not run until the loop starts it. This keeps execution in submission
     * order.
     */
    fun submit(block : suspend CoroutineScope.() -> Unit){
        val job = scope.launch(context = scope.coroutineContext, start = CoroutineStart.LAZY, block = block)
        CoroutineScope(runInDispatcher).launch { forwardJob(job) }
    }

    /**
     * The block waits its turn in the queue like submit's. Its result, or its exception, reaches
     * the caller through await(); cancel() and reset() cancel the wait.
     */
    suspend fun<T> submitAsync(block: suspend CoroutineScope.() -> T): T {
        val result = CompletableDeferred<T>(supervisorJob)
        submit { result.completeWith(runCatching { block() }) }
        return result.await()
    }

    /**
     * Hands a submitted job to the loop through the channel.
     */
    private suspend fun forwardJob(job: Job) {
        queue.send(job)
    }

    companion object {
        /**
         * The loop of a UI queue waits on Default, so the main thread stays free; its blocks run
         * on the queue's dispatcher (Main).
         */
        private suspend fun runUiLoop(jobQueue: JobQueue) = runWorkerLoop(jobQueue)

        /**
         * Starts each job in the order received and waits for it to end before the next one.
         */
        private suspend fun runWorkerLoop(jobQueue: JobQueue) {
            for (job in jobQueue.queue) {
                jobQueue.currentJob = job
                job.join()
                jobQueue.currentJob = null
            }
        }
    }
}
