/*
 * Builds JSON event records and routes them to logs and a sender. trackEvent and sendToPath run
 * their work as tasks on the shared push executor. trackEvent writes to the app log and also
 * passes the JSON to LogSender, while sendToPath writes only to the SDK log. reportLog instead
 * serializes, Base64-encodes and sends its record at once on the calling thread. All three attach
 * the cached app config and the app id, and take the uid from the login session.
 */
package com.zalletia.sdk.business.push

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.SystemMetrics
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.http.Base64Codec
import com.zalletia.sdk.common.http.HttpClient
import com.zalletia.sdk.common.util.JsonUtil
import kotlinx.atomicfu.atomic

/**
 * Event tracking and log transmission.
 * Events are handed to LogWriter and LogSender.
 */
internal class EventTracker {

    /**
     * Per-instance sequence for event ids. getAndIncrement yields 0, 1, 2 and so on, even when
     * calls come from several threads.
     */
    private val eventCounter = atomic(0)

    private val executor = TaskExecutor.obtain("push")

    private val apiLog = LogWriter("sdk_log", executor)
    private val consoleLog = LogWriter("app_log", executor)

    /**
     * Both writers are initialized during construction, before any tracking method can queue work.
     */
    init {
        apiLog.initialize()
        consoleLog.initialize()
    }

    /*
     * Track a named event with optional data.
     * [fromApp] adds the system metric values.
     */
    fun trackEvent(event: String, data: Map<String, Any?>, fromApp: Boolean = false) {
        executor.execute {
            val stringParams = mutableMapOf<String, String>()
            for ((k, v) in data) {
                // Null values are dropped and the rest are stringified, so 3 becomes "3".
                if (v != null) stringParams[k] = v.toString()
            }
            // This is set after the caller's entries, so it replaces any caller "id". With session
            // tag s, the first two events get s_0 and s_1.
            stringParams["id"] = "${AppContext.sessionTag}_${eventCounter.getAndIncrement()}"
            if (fromApp) {
                stringParams["_m_h1"] = SystemMetrics.getSharedInstance().metricH().value.toString()
                stringParams["_m_r1"] = SystemMetrics.getSharedInstance().metricR().value.toString()
            }
            val payload = mutableMapOf<String, Any?>(
                "di" to AppContext.getCachedAppConfig(),
                "appid" to AppContext.adUnitConfig.appId,
                "event" to event,
                "data" to stringParams
            )
            if (AppContext.loginSession.isLoggedIn()) {
                // A logged-in session with no uid gives an empty string.
                payload["uid"] = AppContext.loginSession.getUid() ?: ""
            }
            val json = JsonUtil.toJson(payload).toString()
            consoleLog.addLog("/flowapp/event", json)
            LogSender.send(json)
        }
    }

    /*
     * Record data for a path in the SDK log.
     */
    fun sendToPath(path: String, data: Map<String, Any?>, withUid: Boolean = true) {
        executor.execute {
            // This is a copy of the caller's map. The keys set below replace any caller values
            // with the same names.
            val body = data.toMutableMap()
            body["di"] = AppContext.getCachedAppConfig()
            body["appid"] = AppContext.adUnitConfig.appId
            if (withUid && AppContext.loginSession.isLoggedIn()) {
                // Unlike trackEvent, a null uid is kept as null here.
                body["uid"] = AppContext.loginSession.getUid()
            }
            val json = JsonUtil.toJson(body).toString()
            apiLog.addLog(path, json)
        }
    }

    /*
     * Send a remote log message to the server.
     */
    fun reportLog(msg: String) {
        // This runs on the caller's thread, not through the executor. The uid key is always
        // present and is empty when there is no uid.
        val serialized = JsonUtil.toJson(mutableMapOf<String, Any>(
            "di" to AppContext.getCachedAppConfig(),
            "appid" to AppContext.adUnitConfig.appId,
            "uid" to (AppContext.loginSession.getUid() ?: ""),
            "event" to "rlog",
            "data" to mapOf("m" to msg)
        )).toString()
        val encoded = Base64Codec.encode(serialized)
        // The encoded record travels as the x query parameter.
        HttpClient.send(AppContext.sdkUrl("/flowapp/event?x=" + encoded))
    }

    companion object {
        const val START_PATH = "/flowsdk/start"
        const val EVENT_PATH = "/flowsdk/event"
        const val AD_PATH = "/flowsdk/ad"
    }
}
