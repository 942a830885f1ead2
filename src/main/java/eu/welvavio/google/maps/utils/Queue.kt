/*
 * Runs suspending blocks one at a time, in posting order. post pushes lazy jobs into a channel,
 * and a consumer coroutine started at construction joins each one, which starts it and waits for
 * it to finish before taking the next. execute returns the block's result or exception to its
 * caller.
 */
package eu.welvavio.google.maps.utils

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Gross way to be sure the requests are queued
 */
class Queue {
    private val scope: CoroutineScope = MainScope() + Dispatchers.Default
    /**
     * Unlimited capacity means trySend in post fails only once the channel is closed.
     */
    private val internalQueue = Channel<Job>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.Default) {
            for (item in internalQueue) {
                // a failing job must not stop the processing of the following ones
                try {
                    item.join()
                } catch (err: Throwable) {
                }
            }
        }
    }

    fun post(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit) =
        internalQueue.trySend(scope.launch(context, start = CoroutineStart.LAZY, block = block))

    /**
     * The caller suspends until its block runs, after all jobs posted before it.
     */
    suspend fun <T> execute(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T = suspendCoroutine {
        post(context) {
            try {
                it.resume(block())
            } catch (err: Throwable) {
                err.printStackTrace()
                it.resumeWithException(err)
            }
        }
    }

    fun cancel() {
        // Cancelling the channel ends the consumer loop, and cancelling the scope stops running
        // jobs.
        internalQueue.cancel()
        scope.cancel()
    }
}
