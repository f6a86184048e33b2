package com.zalletia.sdk.business.login

import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.executor.TaskExecutor

/** Runs the user updates one at a time on the login queue; a task that throws is reported and onError runs. */
object TaskRunner {
    private val queue = TaskExecutor.obtain("login")

    fun run(task: () -> Unit, onError: (() -> Unit)? = null) {
        queue.execute {
            try {
                task()
            } catch (t: Throwable) {
                ErrorReporter.report(t)
                onError?.invoke()
            }
        }
    }
}
