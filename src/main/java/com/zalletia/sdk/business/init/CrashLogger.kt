package com.zalletia.sdk.business.init

/**
 * Where ErrorReporter sends what it is given: exceptions and plain messages.
 */
interface CrashLogger {
    fun logException(t: Throwable)

    fun logMessage(msg: String)
}
