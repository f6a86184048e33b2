/*
 * Handles the SDK's startup events by binding each event code to a handler, with some bindings
 * chained behind others: init behind activity creation and activation, the conversion request
 * behind init, the A/B request behind remote config and the FAID report behind login. Init stores
 * app settings, initializes services and starts a remote config fetch, then replies with device
 * and app data once consent allows. Remote config values update the shared AppContext settings,
 * and the A/B request merges two config strings into one map. Private flags record which stages
 * have already run, so repeated requests are answered from current state.
 */
package com.zalletia.sdk.business.init

import com.zalletia.sdk.Zalletia_DataInit
import com.zalletia.sdk.Zalletia_InitOptions
import com.zalletia.sdk.Zalletia_SDK
import com.zalletia.sdk.business.AdUnitConfig
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.getLocalizedText
import com.zalletia.sdk.business.showReviewOrStore
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.FeatureFlags
import com.zalletia.sdk.common.Platform
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.storage.LocalStorage
import com.zalletia.sdk.common.util.DeviceUtils
import com.zalletia.sdk.common.util.JsonParser
import com.zalletia.sdk.common.util.JsonUtil

class InitHandler : EventHandler {
    /**
     * Set by the first onCreate; any later onCreate is reported as a duplicate and ignored.
     */
    private var created = false
    private var inited = false
    private var conversionData: AfConversionData? = null
    /**
     * Becomes true when a RemoteConfig event carries 1; together with initializing it lets
     * callAbTestConfig answer without starting a new fetch.
     */
    private var updated = false
    /**
     * Set when callAbTestConfig starts its own remote config fetch.
     */
    private var initializing = false
    private val appInitializer = AppInitializer(this)
    /**
     * Each entry maps an EventType ordinal to its handler; the after(...) calls name the events a
     * binding is chained to, such as Init to OnCreate and OnBecomeActive.
     */
    override fun createEventHandlers(): List<Event<*, *>> = listOf(
        SimpleEvent(EventType.OnCreate.ordinal, ::onCreate),
        SimpleEvent(EventType.OnResume.ordinal, ::onResume),
        EventBinding(EventType.Init.ordinal, ::callInit).after(
            EventType.OnCreate.ordinal,
            EventType.OnBecomeActive.ordinal
        ),
        EventBinding(EventType.AFConversion.ordinal, ::callAFConversion)
            .after(EventType.Init.ordinal),
        SimpleEvent(EventType.RemoteConfig.ordinal, ::onRemoteConfig),
        EventBinding(EventType.AbTestConfig.ordinal, ::callAbTestConfig)
            .after(EventType.RemoteConfig.ordinal),
        EventBinding(EventType.RequestView.ordinal, ::callRequestReview),
        SimpleEvent(EventType.FAIDReady.ordinal, ::onFAIDReady).after(EventType.Login.ordinal),
    )

    private fun callAbTestConfig(event: Int, data: Unit, context: EventHandlerContext) {
        val processCallback = {
            val jsContent = appInitializer.remoteConfigGetString("js_content")
            val abContent = appInitializer.remoteConfigGetString("ab_content")
            val jsData = parseJsonMap(jsContent).apply {
                // putAll lets ab_content win on a shared key, e.g. js {"a":"1","b":"2"} and ab
                // {"b":"3"} give {"a":"1","b":"3"}.
                putAll(parseJsonMap(abContent))
            }
            logger.log { "callAbTestConfig,data=$jsData" }
            EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, jsData)
        }
        if (initializing || updated) {
            processCallback()
        } else {
            // Setting the flag before fetching means later calls skip the fetch and answer at
            // once.
            initializing = true
            // The A/B config is reported only once the remote config fetch has finished.
            val id = context.dispatcher.register { _: Int, result: Any?, _: EventHandlerContext ->
                EventDispatcher.dispatch(EventType.RemoteConfig.ordinal, result, true)
                processCallback()
            }
            appInitializer.fetchRemoteConfig(id)
        }
    }

    override fun getEventDefinitions(): List<EventDefinition<*>> = emptyList()

    private fun onCreate(event: Int, data: Any?, context: EventHandlerContext) {
        logger.log { "onCreate - ${DeviceUtils.isEmulator()} - ${AppContext.sessionTag}" }
        if (created) {
            ErrorReporter.report(ErrorReport("duplicate onCreate"))
            return
        }
        created = true
        appInitializer.onFirstActivityCreated(data)
        StartupTasks.execute()
        val adUnitConfig = AppContext.adUnitConfig
        // When auto-start is enabled, init and then login run on the task executor; login is
        // attempted only when init reports ret 1.
        if (adUnitConfig.isEnabled) {
            TaskExecutor.execute {
                Zalletia_SDK.init(Zalletia_InitOptions(AppContext.adUnitConfig.appId)) { ret, msg, _ ->
                    logger.log { "autoStart init callback, ret:$ret, msg:$msg" }
                    if (ret == 1) {
                        Zalletia_SDK.login({ loginRet, loginMsg, _ ->
                            logger.log { "autoStart login callback, ret:$loginRet, msg:$loginMsg" }
                        })
                    }
                }
            }
        }
    }

    private fun onResume(event: Int, data: Any?, context: EventHandlerContext) {
        logger.log { "onResume" }
        appInitializer.onAppResumed(data)
        context.dispatcher.reset(event)
    }

    private fun callInit(event: Int, data: Zalletia_InitOptions, context: EventHandlerContext) {
        logger.log { "callInit,inited=$inited" }
        // Builds the Zalletia_DataInit reply; missingPack is true only on Android when initFlag,
        // set from isSdkEnabled during the first call, is true.
        val processCallback = {
            val deviceId = Platform.deviceId()
            val appConfig = AppContext.adUnitConfig
            val appKey = appConfig.appKey
            val appv = data.appv
            val appId = appConfig.appId
            val channel = appConfig.channel
            val loginTypes = AppContext.adUnitConfig.loginTypes().joinToString(",")
            val emulated = DeviceUtils.isEmulator()
            val missingPack = Platform.osName == "android" && AppContext.initFlag.value
            val initData = Zalletia_DataInit(
                deviceId,
                appKey,
                appv,
                appId,
                channel,
                loginTypes,
                emulated,
                missingPack,
                false
            )
            inited = true
            logger.log { "callInit,inited=$inited" + ",data=$initData" }
            EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, initData)
        }
        // After init has completed, later calls reply straight away with freshly read device and
        // config values.
        if (inited) {
            processCallback()
        } else {
            // On the first call, this stores the app version and region, initializes services,
            // then records in initFlag whether the SDK is enabled, which missingPack later reads.
            AppContext.adUnitConfig.appVersion = data.appv
            AppContext.useRegion.value = data.useRegion
            appInitializer.initServices(data)
            AppContext.initFlag.value = appInitializer.isSdkEnabled()
            // The fetch is tagged with the RemoteConfig ordinal, so its result reaches
            // onRemoteConfig.
            appInitializer.fetchRemoteConfig(EventType.RemoteConfig.ordinal)
            // The reply, and with it inited, waits until runWithConsent invokes the callback.
            appInitializer.runWithConsent(processCallback)
        }
    }

    private fun callRequestReview(event: Int, data: Unit, context: EventHandlerContext) {
        appInitializer.showReviewOrStore()
    }

    private fun onFAIDReady(event: Int, data: Any?, context: EventHandlerContext) {
        AppContext.eventReporter().sendToPath(
            "/flowsdk/event",
            mapOf("event" to "faid", "data" to emptyMap<String, Any?>())
        )
    }

    /**
     * Answers from memory first, then from the af_conversion cache, and only then waits for a
     * conversion callback.
     */
    private fun callAFConversion(event: Int, data: Unit, context: EventHandlerContext) {
        val current = conversionData
        if (current != null) {
            EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, current)
            return
        }
        // The !! throws NullPointerException if LocalStorage has no instance yet.
        val storage = LocalStorage.getInstance()!!
        val cacheData = storage.get("af_conversion")
        if (!cacheData.isNullOrEmpty()) {
            val cached = AfConversionData.parse(cacheData)
            // A cached string that fails to parse falls through to a fresh listener.
            if (cached != null) {
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, cached)
                return
            }
        }
        val id = EventDispatcher.register { _: Int, map: Map<String, Any?>?, _: EventHandlerContext ->
            if (map == null) {
                // A null map is answered with a failure: code 0 and the Fail text key.
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                return@register
            }
            // Missing keys become empty strings, so a map holding only media_source still yields a
            // complete object.
            val afConversion = AfConversionData(
                map["media_source"]?.toString().orEmpty(),
                map["campaign"]?.toString().orEmpty(),
                map["af_sub1"]?.toString().orEmpty(),
                map["af_sub2"]?.toString().orEmpty(),
            )
            logger.log { "callAFConversion,afConversion=$map" }
            // The cache stores afConversion.toString(), which AfConversionData.parse must read back on
            // later calls.
            LocalStorage.getInstance()!!.put(
                "af_conversion",
                afConversion.toString(),
            )
            // Dispatches on the AFConversion ordinal, the same event as the original request.
            EventDispatcher.dispatch(EventType.AFConversion.ordinal, 1, TextKey.Success.ordinal, afConversion)
        }
        appInitializer.registerConversionListener(id)
    }

    private fun onRemoteConfig(event: Int, data: Int, context: EventHandlerContext) {
        // Only 1 marks the config as updated; any other value still applies whatever the config
        // currently holds.
        if (data == 1) {
            updated = true
        }
        val update = appInitializer.remoteConfigGetString("update").trim()
        if (update.isNotEmpty()) {
            // update has the form flag[,url]: "1" means an update is needed with no url, "0,x"
            // means no update with url x; any non-empty value calls showReviewOrStore.
            val parts = update.split(',')
            val needUpdate = parts[0] == "1"
            val url = parts.getOrNull(1)
            showReviewOrStore(needUpdate, url)
        }
        val apiUrl = appInitializer.remoteConfigGetString("api_url").trim()
        if (apiUrl.isNotEmpty()) {
            AppContext.apiUrl.value = apiUrl
        }
        val loginTypes = appInitializer.remoteConfigGetString("login_types")
        if (loginTypes.isNotEmpty()) {
            val list = AdUnitConfig.parseList(loginTypes)
            // An empty list leaves the existing login types in place.
            if (list.isNotEmpty()) {
                AppContext.adUnitConfig.setLoginTypes(list)
            }
        }
        val abId = appInitializer.remoteConfigGetString("ab_id")
        if (abId.isNotEmpty()) {
            AppContext.getCachedAppConfig().setAbId(abId)
        }
        val pushRuntimeFlag = appInitializer.remoteConfigGetString("enable_push_runtime_log")
        // These flags are on only for exactly "1"; an empty or other value switches them off on
        // every RemoteConfig event.
        FeatureFlags.pushRuntimeLog().value = pushRuntimeFlag == "1"
        val adGuardSkip = appInitializer.remoteConfigGetString("ad_guard_skip")
        AppContext.adGuardSkip.value = adGuardSkip == "1"
    }

    /**
     * Returns an empty map for null, empty or unparseable input, and drops entries that
     * JsonUtil.asString turns into null.
     */
    private fun parseJsonMap(str: String?): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        if (str.isNullOrEmpty()) {
            return map
        }
        val json = JsonParser.parse(str) ?: return map
        for ((k, v) in json.entries) {
            JsonUtil.asString(v)?.let { map[k] = it }
        }
        return map
    }

    fun getEventNameMapper(): (Int) -> String = { code ->
        val result = try {
            // A code outside TextKey's range throws and falls back to TextKey.Unknown; e.g. -1 or
            // values().size both give Unknown.
            TextKey.values()[code]
        } catch (e: Throwable) {
            TextKey.Unknown
        }
        getLocalizedText(result)
    }

    companion object {
        private val logger = SdkLogger(InitHandler::class)
    }
}
