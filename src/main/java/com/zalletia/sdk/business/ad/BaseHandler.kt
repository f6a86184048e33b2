package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.getLocalizedText
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.logger.SdkLogger
import kotlinx.atomicfu.atomic
import java.util.concurrent.ConcurrentHashMap

/** Gets a show's answer: ret, message and data. */
typealias AdCallback = (Int, String, String) -> Unit

/**
 * What the full-screen ad handlers share. A preload or show loads an ad through [provider]; a show
 * takes a ready backup ad of [getConfig] first. Each event id is [eventBase] plus an [AdEventType]
 * ordinal, and [type] is the ad type key of the ad logs and of the handler's AdConfig. The ad
 * SDKs are called on the main thread.
 */
abstract class BaseHandler(val provider: AdPlatform, val type: String, val eventBase: Int) {

    /** A show: the placement name and the callback that hears how it ended. */
    class ShowOptions(val pname: String, var callback: AdCallback)

    protected val logger = SdkLogger(this::class)

    /** The shows that wait for their ad to load or to close, by ad key. */
    val pendingCallbacks = ConcurrentHashMap<String, ShowOptions>()

    /** The provider's ad, loading or loaded, until it is shown or fails. */
    private val current = atomic<VideoAdImpl?>(null)

    /** True while a preload request waits for the provider's ad. */
    private val preloadWaiting = atomic(false)

    init {
        eventBases[type] = eventBase
    }

    fun eventId(event: AdEventType): Int = eventBase + event.ordinal

    /** The backup platforms; none unless the handler has them. */
    open fun getConfig(): AdConfig? = null

    /** Called when the ad of a show is ready, before it is shown; true keeps it from showing. */
    open fun interceptOnShowPreload(ad: VideoAdImpl, options: ShowOptions): Boolean = false

    /** Answered through the dispatcher once the provider has an ad loaded, or has failed. */
    fun callPreload(event: Int, data: Any?, context: EventHandlerContext) {
        getConfig()?.load()
        if (!provider.isAvailable()) {
            context.dispatcher.dispatch(event, 0, TextKey.AdNotSupport.ordinal, "")
            return
        }
        preloadWaiting.value = true
        if (load().valid(true)) answerPreload(1, TextKey.Success)
    }

    open fun onShow(event: Int, options: ShowOptions, context: EventHandlerContext) {
        val ready = current.value?.takeIf { it.valid() } ?: getConfig()?.take()
        if (ready != null) {
            showReady(ready, options)
            return
        }
        if (!provider.isAvailable()) {
            options.callback(0, getLocalizedText(TextKey.AdNotSupport), "")
            return
        }
        val ad = load(options)
        // The load may have ended already, before the show was put to wait for it.
        if (ad.cachedValue != null && pendingCallbacks.remove(ad.getAdUnitKey(), options)) showReady(ad, options)
    }

    open fun onPlatformLoad(event: Int, data: Pair<VideoAdImpl, Any>, context: EventHandlerContext) {
        val ad = data.first
        ad.setCachedAd(data.second)
        if (ad !== current.value) return
        answerPreload(1, TextKey.Success)
        pendingCallbacks.remove(ad.getAdUnitKey())?.let { showReady(ad, it) }
    }

    open fun onPlatformLoadError(event: Int, data: Pair<VideoAdImpl, Exception>, context: EventHandlerContext) {
        val ad = data.first
        logger.log { "load fail ${ad.adInfo.platformName} - ${data.second.message}" }
        getConfig()?.remove(ad)
        if (!current.compareAndSet(ad, null)) return
        answerPreload(0, TextKey.AdFail)
        val options = pendingCallbacks.remove(ad.getAdUnitKey()) ?: return
        val backup = getConfig()?.take()
        if (backup != null) {
            showReady(backup, options)
        } else {
            options.callback(0, getLocalizedText(TextKey.AdFail), "")
        }
    }

    open fun onPlatformShow(event: Int, data: Pair<VideoAdImpl, AdRevenueInfo>, context: EventHandlerContext) {
        data.first.onShown(data.second)
    }

    open fun onPlatformShowError(event: Int, data: Pair<VideoAdImpl, Exception>, context: EventHandlerContext) {
        logger.log { "show fail - ${data.second.message}" }
        pendingCallbacks.remove(data.first.getAdUnitKey())?.callback?.invoke(0, getLocalizedText(TextKey.AdFail), "")
    }

    open fun onPlatformClose(event: Int, ad: VideoAdImpl, context: EventHandlerContext) {
        val revenueInfo = ad.revenueInfo()
        AdEventLogger.report("play", ad.adInfo, mutableMapOf(
            "pname" to ad.getMeta().status,
            "runion" to (revenueInfo?.union ?: ""),
            "rcode" to (revenueInfo?.code ?: ""),
            "spent" to ad.elapsedMillis()
        ))
        pendingCallbacks.remove(ad.getAdUnitKey())?.callback?.invoke(1, getLocalizedText(TextKey.Success), "")
        context.dispatcher.reset(event)
    }

    /**
     * The provider's ad that is loading or still valid, or a new one that starts loading; a show's
     * [options] wait for it from before its load starts.
     */
    private fun load(options: ShowOptions? = null): VideoAdImpl {
        current.value?.takeIf { it.cachedValue == null || it.valid(true) }?.let { ad ->
            if (options != null) pendingCallbacks[ad.getAdUnitKey()] = options
            return ad
        }
        val ad = VideoAdImpl(eventBase, AdInfo(provider.name, type, provider.unionId), provider)
        if (options != null) {
            pendingCallbacks[ad.getAdUnitKey()] = options
            provider.onPreloadIntercept(ad, options.callback)
        }
        current.value = ad
        TaskExecutor.runOnUi { provider.load(ad) }
        return ad
    }

    private fun showReady(ad: VideoAdImpl, options: ShowOptions) {
        if (interceptOnShowPreload(ad, options)) return
        current.compareAndSet(ad, null)
        ad.getMeta().status = options.pname
        pendingCallbacks[ad.getAdUnitKey()] = options
        TaskExecutor.runOnUi { ad.platform.show(ad) }
    }

    private fun answerPreload(ret: Int, msg: TextKey) {
        if (preloadWaiting.getAndSet(false)) {
            EventDispatcher.dispatch(eventId(AdEventType.VideoPreload), ret, msg.ordinal, "")
        }
    }

    companion object {
        private val eventBases = ConcurrentHashMap<String, Int>()

        /** The event base of the handler made with the ad type key [type], if there is one. */
        fun eventBaseOf(type: String): Int? = eventBases[type]
    }
}
