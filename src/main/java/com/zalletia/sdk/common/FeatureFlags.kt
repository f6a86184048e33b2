package com.zalletia.sdk.common

import kotlinx.atomicfu.atomic

/** Switches that remote config turns on and off at run time. */
object FeatureFlags {
    private val runtimeLog = atomic(false)

    fun pushRuntimeLog() = runtimeLog
}
