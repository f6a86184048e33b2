package com.zalletia.sdk.business.push

import com.zalletia.sdk.business.analytics.AppsFlyerAnalytics
import com.zalletia.sdk.common.FeatureFlags
import io.github.aakira.napier.Napier

/**
 * Where tracked events go besides the server's log: the analytics listeners of EventDispatcher, and
 * the runtime log while remote config's enable_push_runtime_log is on.
 */
internal object LogSender {

    fun listeners(): List<EventListener> = listOf(AppsFlyerAnalytics.instance)

    fun send(json: String) {
        if (FeatureFlags.pushRuntimeLog().value) {
            Napier.i(tag = "push") { json }
        }
    }
}
