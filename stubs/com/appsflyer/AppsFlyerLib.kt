// Stand-in for the AppsFlyer SDK (AppsFlyerLib, AppsFlyerConversionListener): one instance that
// records logged events in memory (they are also printed), an AppsFlyer id made once per process,
// and conversion data handed to conversion listeners on the main thread: organic unless the example
// or a test sets conversionData. With no attribution backend, the dev key, start and the
// out-of-store and preinstall settings change nothing.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any?>?)

    fun onConversionDataFail(errorMessage: String?)

    fun onAppOpenAttribution(conversionData: Map<String, String>?)

    fun onAttributionFailure(errorMessage: String?)
}

class AppsFlyerLib private constructor() {
    private val uid = "${System.currentTimeMillis()}-${Random.nextLong(1_000_000_000_000_000_000L, Long.MAX_VALUE)}"

    /** Each logged event as (event name, values). */
    val loggedEvents: MutableList<Pair<String, Map<String, Any?>?>> = CopyOnWriteArrayList()

    /** What conversion listeners receive; the example and tests may set it. */
    @Volatile
    var conversionData: Map<String, Any?> = mapOf("af_status" to "Organic")

    fun init(devKey: String, conversionListener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        if (conversionListener != null) registerConversionListener(context, conversionListener)
        return this
    }

    fun start(context: Context) {}

    fun getAppsFlyerUID(context: Context): String = uid

    fun setOutOfStore(sourceName: String) {}

    fun setPreinstallAttribution(mediaSource: String, campaign: String, siteId: String) {}

    fun logEvent(context: Context?, eventName: String, eventValues: Map<String, Any?>?) {
        loggedEvents.add(eventName to eventValues)
        println("AppsFlyer: logEvent $eventName $eventValues")
    }

    fun registerConversionListener(context: Context, listener: AppsFlyerConversionListener) {
        val data = conversionData
        Handler(Looper.getMainLooper()).post { listener.onConversionDataSuccess(data) }
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
