package com.zalletia.sdk.common

import android.app.Activity
import com.zalletia.sdk.business.init.CrashLogger
import io.github.aakira.napier.Napier

/** A reported condition that is not an exception: a code and what went with it. */
class ErrorReport(val code: String, val desc: String = "") {
    override fun toString(): String = "$code,$desc"
}

/**
 * Logs every report and hands it to the crash logger once one is set; messages carry the advertising
 * id once it is known, so that reports of one device can be matched.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    @Volatile
    private var crashLogger: CrashLogger? = null

    @Volatile
    private var mapper: ((Int) -> String)? = null

    @Volatile
    internal var advertisingId: String? = null

    /** Turns a message code into its text; the event dispatcher uses it for every answer. */
    val eventNameMapper: ((Int) -> String)?
        get() = mapper

    fun setCrashLogger(logger: CrashLogger) {
        crashLogger = logger
    }

    fun setEventNameMapper(mapper: (Int) -> String) {
        this.mapper = mapper
    }

    fun report(t: Throwable) {
        Napier.e(t, TAG) { "report" }
        crashLogger?.logException(t)
    }

    fun report(report: ErrorReport) {
        report(report.toString())
    }

    fun report(msg: String?) {
        val text = advertisingId?.let { "[$it] $msg" } ?: msg.toString()
        Napier.w(tag = TAG) { text }
        crashLogger?.logMessage(text)
    }
}

/** Holds the host's first activity for the whole SDK. */
fun ErrorReporter.attachActivity(activity: Activity) {
    ActivityHolder.activity = activity
}

fun ErrorReporter.attachAdvertisingId(id: String) {
    advertisingId = id
}
