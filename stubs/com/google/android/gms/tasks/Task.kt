// Stand-in for Play services' Task API (com.google.android.gms.tasks): a task is pending until it
// completes once, with a result or an exception. Listeners run when it completes, or at once on the
// calling thread when it already has. TaskCompletionSource and Tasks are how stand-ins make tasks.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/** Thrown by [Task.result] when the task failed; its cause is the task's exception. */
class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

class Task<T> internal constructor() {
    private var complete = false
    private var value: T? = null
    private val waiting = mutableListOf<() -> Unit>()

    @Volatile
    var exception: Exception? = null
        private set

    val isSuccessful: Boolean get() = synchronized(this) { complete && exception == null }

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = synchronized(this) {
            check(complete) { "Task is not yet complete" }
            exception?.let { throw RuntimeExecutionException(it) }
            value as T
        }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = whenComplete { listener.onComplete(this) }

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> =
        whenComplete { executor.execute { listener.onComplete(this) } }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        whenComplete { if (exception == null) listener.onSuccess(result) }

    private fun whenComplete(fn: () -> Unit): Task<T> {
        val now = synchronized(this) {
            if (!complete) waiting.add(fn)
            complete
        }
        if (now) fn()
        return this
    }

    internal fun finish(result: T?, error: Exception?) {
        val toRun = synchronized(this) {
            check(!complete) { "Task is already complete" }
            value = result
            exception = error
            complete = true
            waiting.toList().also { waiting.clear() }
        }
        toRun.forEach { it() }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = task.finish(result, null)

    fun setException(e: Exception) = task.finish(null, e)
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().apply { setException(e) }.task
}
