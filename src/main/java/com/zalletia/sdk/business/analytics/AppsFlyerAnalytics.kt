/*
 * Forwards the SDK's ad revenue, ad click, registration and login events to the AppsFlyer library,
 * and sets it up and starts it. init sets out-of-store and preinstall attribution only when a
 * preinstall channel is present, and does so before calling init and start with the app key and
 * the current activity. registerConversionListener ties an EventDispatcher event id to a listener.
 * That listener dispatches the conversion map, or null on failure, under that id. Each public
 * method catches any Throwable and reports it through ErrorReporter, so nothing thrown by the
 * library reaches the caller.
 */
package com.zalletia.sdk.business.analytics

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.push.EventListener
import com.zalletia.sdk.business.push.EventParam
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.logger.SdkLogger

class AppsFlyerAnalytics : EventListener {

    companion object {
        private val LOGGER = SdkLogger(AppsFlyerAnalytics::class)
        /**
         * Shared instance used by callers. The class still has a public constructor, so other
         * instances can exist.
         */
        val instance = AppsFlyerAnalytics()
    }

    /**
     * Both the success and the failure callback dispatch under the captured event id, so whoever
     * waits on it receives either a map or null.
     */
    private class ConversionListener(private val event: Int) : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: Map<String, Any?>?) {
            LOGGER.log(tag = "onConversionDataSuccess") { "setAfConversionListen success map:${conversionData}" }
            // toMap hands listeners a copy rather than the library's map; a null map is dispatched
            // as null.
            EventDispatcher.dispatch(event, conversionData?.toMap())
        }

        override fun onConversionDataFail(errorMessage: String?) {
            ErrorReporter.report(ErrorReport("onConversionDataFail", errorMessage ?: ""))
            // Null tells the waiting listener that conversion data failed, the same signal
            // registerConversionListener sends when registration throws.
            EventDispatcher.dispatch(event, null)
        }

        /**
         * Attribution callbacks are only logged; nothing is dispatched for them.
         */
        override fun onAppOpenAttribution(conversionData: Map<String, String>?) {
            LOGGER.log(tag = "onAppOpenAttribution") { "onAppOpenAttribution map:${conversionData}" }
        }

        override fun onAttributionFailure(errorMessage: String?) {
            LOGGER.log(tag = "onAttributionFailure") { "onAttributionFailure msg:${errorMessage}" }
        }
    }

    fun init() {
        try {
            val app = AppsFlyerLib.getInstance()
            // Preinstalled builds report their channel as out-of-store attribution
            val preInstallChannel = AppContext.preinstallChannel
            // An empty channel skips both preinstall calls, leaving normal attribution.
            if (preInstallChannel.isNotEmpty()) {
                app.setOutOfStore("chuanyin")
                app.setPreinstallAttribution("shalltry_int", AppContext.preinstallChannel, "store")
            }

            // If no activity is held, the !! throws before start runs; the catch reports it and
            // the library stays uninitialised.
            app.init(AppContext.adUnitConfig.appKey, null, ActivityHolder.activity!!)
            app.start(ActivityHolder.activity!!)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    /**
     * Returns null when fn completes, otherwise the thrown error after it has been reported, so
     * callers can branch without their own try/catch.
     */
    fun runWithInstance(fn: (AppsFlyerLib) -> Unit): Throwable? {
        try {
            val app = AppsFlyerLib.getInstance()
            fn(app)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            return t
        }
        return null
    }

    /**
     * Set the AppsFlyerConversionListener
     * @param event - register event
     */
    fun registerConversionListener(event: Int) {
        try {
            AppsFlyerLib.getInstance().registerConversionListener(ActivityHolder.activity!!, ConversionListener(event))
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            // Dispatches null on failure so the event's waiter still gets an answer.
            EventDispatcher.dispatch(event, null)
        }
    }

    override fun onAdRevenue(param: Map<EventParam, Any?>) {
        try {
            // The cast throws if Value is absent or is not a Double, for example an Int; then no
            // af_ad_view event is logged and the error is only reported.
            val revenue: Double = param[EventParam.Value] as Double
            AppsFlyerLib.getInstance().logEvent(
                ActivityHolder.activity, "af_ad_view", mapOf(
                    "af_currency" to param[EventParam.Currency], "af_revenue" to revenue, "placement" to param[EventParam.AdPlacement], "af_adrev_ad_type" to param[EventParam.AdFormat]
                )
            )
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    override fun onAdClick(params: Map<EventParam, Any?>) {
        try {
            AppsFlyerLib.getInstance().logEvent(ActivityHolder.activity, "af_ad_click", mapOf("af_adrev_ad_type" to params[EventParam.AdFormat]))
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    override fun onRegister(params: Map<EventParam, Any?>) {
        try {
            // Registration and login send the same two parameters and differ only in event name;
            // the activity is passed as-is and may be null here.
            AppsFlyerLib.getInstance().logEvent(ActivityHolder.activity, "af_complete_registration", mapOf("af_param_1" to params[EventParam.UserMethod], "af_customer_user_id" to params[EventParam.UserId]))
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    override fun onLogin(params: Map<EventParam, Any?>) {
        try {
            AppsFlyerLib.getInstance().logEvent(ActivityHolder.activity, "af_login", mapOf("af_param_1" to params[EventParam.UserMethod], "af_customer_user_id" to params[EventParam.UserId]))
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }
}
