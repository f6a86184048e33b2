package com.zalletia.sdk.common.executor

import kotlin.time.Duration

/** What a retry cycle asks for next: another run after the delay, the end, or to wait for a [RetryExecutor.scheduleRetry]. */
enum class RetryCycleState { DELAY, STOP, SUSPEND }

/**
 * Runs [cycle] on [queue] after a delay, again and again while it answers DELAY. Only one cycle is on
 * at a time: from its start until it answers STOP.
 */
class RetryExecutor(
    val delay: Duration,
    private val queue: TaskQueue,
    private val cycle: () -> RetryCycleState
) {
    private var active = false

    /** Starts the cycle after [delay], unless one is already scheduled, running or suspended. */
    fun scheduleNext(delay: Duration = this.delay) {
        synchronized(this) {
            if (active) {
                return
            }
            active = true
        }
        post(delay)
    }

    /** Resumes a cycle that answered SUSPEND: it runs again after [delay]. */
    fun scheduleRetry(delay: Duration) {
        post(delay)
    }

    private fun post(delay: Duration) {
        TaskExecutor.schedule(delay) { queue.execute(::run) }
    }

    private fun run() {
        when (cycle()) {
            RetryCycleState.DELAY -> post(delay)
            RetryCycleState.STOP -> synchronized(this) { active = false }
            RetryCycleState.SUSPEND -> Unit
        }
    }
}
