package com.zalletia.sdk.common.executor

import android.os.Handler
import android.os.Looper
import com.zalletia.sdk.common.ErrorReporter
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Where the SDK runs its work: the main thread, a background pool (TaskExecutor itself is its Executor),
 * delayed work and named serial queues. A task that throws is reported and does not stop the others.
 */
object TaskExecutor : Executor {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val pool = Executors.newCachedThreadPool(daemon("zalletia-bg"))
    private val timer = Executors.newSingleThreadScheduledExecutor(daemon("zalletia-timer"))
    private val queues = HashMap<String, TaskQueue>()

    internal fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }

    internal fun guard(task: Runnable) {
        try {
            task.run()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    /** Runs [fn] on the main thread: at once when already there, else posted. */
    fun runOnUi(fn: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guard(fn)
        } else {
            main.post { guard(fn) }
        }
    }

    override fun execute(command: Runnable) {
        pool.execute { guard(command) }
    }

    /** Runs [fn] on the background pool after [delay]. */
    fun schedule(delay: Duration, fn: () -> Unit) {
        timer.schedule(Runnable { execute(fn) }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /** The serial queue of that name, made on first use. */
    fun obtain(name: String): TaskQueue = synchronized(queues) {
        queues.getOrPut(name) { TaskQueue(name) }
    }
}

/** Runs its tasks one at a time, in the order they came, on a thread of its own. */
class TaskQueue internal constructor(name: String) : Executor {
    private val thread = Executors.newSingleThreadExecutor(TaskExecutor.daemon("zalletia-$name"))

    override fun execute(command: Runnable) {
        thread.execute { TaskExecutor.guard(command) }
    }
}
