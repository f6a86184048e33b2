/*
 * Sets up the SDK's analytics, push, notification, Firebase, crash reporting and ad services, and
 * handles app events such as the first activity, resume, review requests and the consent check.
 * initServices and onFirstActivityCreated start services and write their async results (AppsFlyer
 * and Firebase ids, advertising id) into the shared config from AppContext.getCachedAppConfig().
 * Results reach other code through EventDispatcher.dispatch, keyed by EventType ordinals.
 * onFirstActivityCreated registers LifecycleEventHandler, so activity-result and pause events
 * reach FbUtil and IronSource, and sets the Remote Config getter that fetchRemoteConfig later
 * fills. The review and store flows both end by dispatching RequestView.
 */
package com.zalletia.sdk.business.init

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ironsource.mediationsdk.IronSource
import com.safedk.android.utils.Logger
import com.zalletia.sdk.Zalletia_InitOptions
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.OnActivityResultData
import com.zalletia.sdk.business.SystemMetrics
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.adId
import com.zalletia.sdk.business.checkDeviceWhitelist
import com.zalletia.sdk.business.ad.AdPlatformRouter
import com.zalletia.sdk.business.ad.AdmobHelper
import com.zalletia.sdk.business.ad.IronSourceAds
import com.zalletia.sdk.business.ad.PlatformMax
import com.zalletia.sdk.business.ad.VideoAdProvider
import com.zalletia.sdk.business.analytics.AppsFlyerAnalytics
import com.zalletia.sdk.business.login.FbUtil
import com.zalletia.sdk.business.notification.NotificationService
import com.zalletia.sdk.business.push.FirebaseService
import com.zalletia.sdk.business.push.PushService
import com.zalletia.sdk.business.init.CrashLogger
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.ActivityHolder.applicationContext
import com.zalletia.sdk.common.attachActivity
import com.zalletia.sdk.common.attachAdvertisingId
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.storage.LocalStorage
import io.github.aakira.napier.Napier

/**
 * 应用初始化器：负责 SDK 初始化、远程配置拉取、推送/广告/分析等模块启动
 */
class AppInitializer(val manager: InitHandler) {

    /**
     * When this is true, runWithConsent runs the whitelist check before its callback; otherwise
     * the callback runs at once.
     */
    fun isSdkEnabled(): Boolean = AppContext.sdkEnabled

    // ==================== 初始化方法 ====================

    fun initServices(data: Zalletia_InitOptions) {
        AppsFlyerAnalytics.instance.init()
        PushService.getInstance().init()
        // The lambda reads applicationContext with !!, so ActivityHolder must already hold a
        // context, or this throws NullPointerException.
        AppsFlyerAnalytics.instance.runWithInstance { af ->
            AppContext.getCachedAppConfig().setAppsFlyerId(af.getAppsFlyerUID(applicationContext!!))
        }
        FirebaseService.getInstance().withAnalytics { fb ->
            val appInstanceId = fb.appInstanceId
            // Only the success listener stores the id, so on failure no id is saved and FAIDReady
            // is never dispatched.
            appInstanceId.addOnSuccessListener {
                AppContext.getCachedAppConfig().setFirebaseInstanceId(appInstanceId.result)
                EventDispatcher.dispatch(EventType.FAIDReady.ordinal, isSuccessful = true)
            }
        }
        NotificationService.getInstance().init()
        fetchInstallationToken()
        finishInit()
    }

    /** Marks the end of service set-up in the log; the ids asked for above may come later. */
    private fun finishInit() {
        Napier.i { "initServices finished" }
    }

    // ==================== 辅助方法 ====================

    fun onFirstActivityCreated(data: Any?) {
        // The cast throws ClassCastException unless data is an Activity, so callers must pass the
        // first created activity.
        val activity = data as Activity
        ErrorReporter.attachActivity(activity)
        activity.application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance())
        // Each call adds a new LifecycleEventHandler instance to the dispatcher and registers the
        // tracker again.
        EventDispatcher.register(LifecycleEventHandler())

        EventDispatcher.dispatch(EventType.OnBecomeActive.ordinal, isSuccessful = true)

        SystemMetrics.getSharedInstance().start()

        // The same deviceId becomes the user id for both Crashlytics and Analytics, so crash and
        // analytics records share one id.
        FirebaseCrashlytics.getInstance().setUserId(AppContext.getCachedAppConfig().deviceId)
        FirebaseService.getInstance().init()
        FirebaseService.getInstance().withAnalytics { it.setUserId(AppContext.getCachedAppConfig().deviceId) }

        // Exceptions go to Crashlytics, while plain messages go to the SDK's own event reporter.
        ErrorReporter.setCrashLogger(object : CrashLogger {
            override fun logException(t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
            override fun logMessage(msg: String) {
                AppContext.eventReporter().reportLog(msg)
            }
        })

        ErrorReporter.setEventNameMapper(manager.getEventNameMapper())

        // 后台获取广告 ID 并保存
        TaskExecutor.execute {
            // getAdvertisingIdInfo blocks, which is why it runs on TaskExecutor rather than the UI
            // thread; any throw is reported and leaves the stored ad id unchanged.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext!!)
                // Only a non-null id is saved, and it goes to three places: the cached config,
                // error reports, and local storage under StorageKeys.adId.
                adInfo.id?.let {
                    AppContext.getCachedAppConfig().setAdvertisingId(it)
                    ErrorReporter.attachAdvertisingId(it)
                    LocalStorage.getInstance()!!.put(StorageKeys.adId, it)
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }

        // AppContext.setting reads Remote Config strings through this method.
        AppContext.setRemoteConfigGetter(::remoteConfigGetString)

        // The ad networks are initialised before the providers are asked to load, and each load is
        // skipped when its instance or config is null.
        TaskExecutor.runOnUi {
            PlatformMax.init()
            AdmobHelper.initialize()
            IronSourceAds.init()
            VideoAdProvider.getInstance()?.load()
            AdPlatformRouter.config?.load()
        }
    }

    fun onAppResumed(data: Any?) {
        // A new AppUpdater is built on every resume.
        AppUpdater().checkUpdate()
        // IronSource hears about the resume only when data is an Activity; any other value
        // triggers just the update check.
        if (data is Activity) {
            IronSource.onResume(data)
        }
    }

    fun fetchInstallationToken() {
        try {
            // Passing false returns the cached token if it is still valid instead of forcing a
            // refresh; the token is only logged here.
            FirebaseInstallations.getInstance().getToken(false)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        Napier.i { "Installation auth token:${task.result.token}" }
                    } else if (task.exception != null) {
                        Napier.i { "Installation auth token msg:${task.exception!!.message}" }
                    } else {
                        Napier.i { "Installation auth token not msg" }
                    }
                }
        } catch (throwable: Throwable) {
            ErrorReporter.report(throwable)
        }
    }

    // ==================== Firebase Remote Config ====================

    fun fetchRemoteConfig(successEvent: Int) {
        try {
            // Fetches within 720 s (12 minutes) of the last one are served from cache, and a fetch
            // gives up after 60 s.
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(720)
                .setFetchTimeoutInSeconds(60)
                .build()
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
            // setConfigSettingsAsync is not awaited, so fetchAndActivate starts right after it.
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // successEvent gets 1 on success and 0 on failure; it also gets 0 below
                        // when setting up the fetch throws.
                        EventDispatcher.dispatch(successEvent, 1)
                    } else {
                        EventDispatcher.dispatch(successEvent, 0)
                    }
                }
        } catch (throwable: Throwable) {
            ErrorReporter.report(throwable)
            EventDispatcher.dispatch(successEvent, 0)
        }
    }

    // ==================== 应用评分与商店 ====================

    fun showReviewOrStore() {
        // A Remote Config "review_shop" value of exactly "1" skips the in-app review; any other
        // value tries the review first.
        val toStore = FirebaseRemoteConfig.getInstance().getString("review_shop") == "1"
        // Because of short-circuiting, requestInAppReview is called only when toStore is false,
        // and the store opens when that call returns false.
        if (toStore || !requestInAppReview()) {
            openStorePage()
        }
    }

    /**
     * Returns true once the request has started, not once a review is shown, and false only if
     * starting throws synchronously; failures reported later in the listener never fall back to
     * the store page.
     */
    fun requestInAppReview(): Boolean {
        try {
            val reviewManager = ReviewManagerFactory.create(applicationContext!!)
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = reviewManager.launchReviewFlow(ActivityHolder.activity!!, reviewInfo)
                    flow.addOnCompleteListener {
                        // RequestView is dispatched with Success whether the flow completes or,
                        // below, the request fails.
                        EventDispatcher.dispatch(EventType.RequestView.ordinal, 1, TextKey.Success.ordinal)
                    }
                } else {
                    ErrorReporter.report(task.exception!!)
                    EventDispatcher.dispatch(EventType.RequestView.ordinal, 1, TextKey.Success.ordinal)
                }
            }
            return true
        } catch (throwable: Throwable) {
            ErrorReporter.report(throwable)
            return false
        }
    }

    fun openStorePage() {
        val playStoreIntent = Intent(Intent.ACTION_VIEW)
        // The Play Store URL is built from the host app's package name, and setting the package
        // makes the intent open the store app.
        playStoreIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=${applicationContext!!.packageName}")
        playStoreIntent.`package` = "com.android.vending"
        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        safeStartActivity(ActivityHolder.activity!!, playStoreIntent)
        // Dispatched right after the start call, whatever the outcome of the store launch.
        EventDispatcher.dispatch(EventType.RequestView.ordinal, 1, TextKey.Success.ordinal)
    }

    fun registerConversionListener(eventId: Int) {
        AppsFlyerAnalytics.instance.registerConversionListener(eventId)
    }

    // ==================== 条件执行 ====================

    fun runWithConsent(fn: () -> Unit) {
        // When the SDK is enabled, fn runs only after the whitelist handler receives passed =
        // true; passed = false ends the process with exit code 1.
        if (isSdkEnabled()) {
            // 等待校验结果：通过则继续执行，否则退出进程
            checkDeviceWhitelist(EventDispatcher.register { _: Int, passed: Boolean, _: EventHandlerContext ->
                if (passed) fn() else System.exit(1)
            })
        } else {
            fn()
        }
        // This runs straight away in both branches, before any whitelist result arrives.
        afterConsentCheck()
    }

    /**
     * Asks for the AppsFlyer conversion, so that it is fetched and cached as soon as Init has
     * succeeded; the AFConversion event waits for Init.
     */
    private fun afterConsentCheck() {
        EventDispatcher.request<AfConversionData?>(EventType.AFConversion.ordinal, Unit, null)
    }

    // ==================== 运行时配置代理 ====================

    fun isCrashlyticsDisabled(): Boolean = false

    fun remoteConfigGetString(k: String): String = FirebaseRemoteConfig.getInstance().getString(k)

    /**
     * It declares no event definitions of its own and only handles activity results and pause,
     * each matched by its EventType ordinal.
     */
    class LifecycleEventHandler : EventHandler {
        override fun getEventDefinitions(): List<EventDefinition<*>> = emptyList()

        override fun createEventHandlers(): List<Event<*, *>> = listOf(
            SimpleEvent(EventType.OnActivityResult.ordinal, ::onActivityResult),
            SimpleEvent(EventType.OnPause.ordinal, ::onPause)
        )

        fun onActivityResult(event: Int, data: OnActivityResultData, context: EventHandlerContext) {
            Napier.d { "onActivityResult - $data" }
            // Activity results are passed on to FbUtil unchanged.
            FbUtil.onActivityResult(data)
        }

        fun onPause(event: Int, data: Activity, context: EventHandlerContext) {
            // This pairs with the IronSource.onResume call in onAppResumed.
            IronSource.onPause(data)
        }
    }

    companion object {
        // 带日志记录的 startActivity，intent 为空时不启动
        @JvmStatic
        fun safeStartActivity(activity: Activity, intent: Intent?) {
            // The log line is written before the null check, so it appears even when no activity
            // is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
