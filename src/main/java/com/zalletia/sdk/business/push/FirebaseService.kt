package com.zalletia.sdk.business.push

import com.google.firebase.analytics.FirebaseAnalytics
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter

/**
 * Holds Firebase Analytics once init has run; before that, withAnalytics does nothing.
 */
class FirebaseService private constructor() {

    @Volatile
    private var analytics: FirebaseAnalytics? = null

    fun init() {
        try {
            analytics = FirebaseAnalytics.getInstance(ActivityHolder.applicationContext!!)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    /** Runs [fn] with Firebase Analytics; a throw inside it is reported, not passed on. */
    fun withAnalytics(fn: (FirebaseAnalytics) -> Unit) {
        val fb = analytics ?: return
        try {
            fn(fb)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    companion object {
        private val instance = FirebaseService()

        fun getInstance(): FirebaseService = instance
    }
}
