/*
 * Binds video ad events to handlers and reports how each play ended. Preload and show are bound
 * with after(EventType.Init.ordinal), and platform events carry load, show, reward and close
 * results. Reward events call ad.reward(). The close handler then reads ad.isRewarded() to choose
 * the result passed to the waiting callback, and resets the dispatcher for that event.
 */
package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.getLocalizedText
import com.zalletia.sdk.business.SystemMetrics
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent

class VideoHandler(eventBase: Int) : BaseHandler(VideoAdProvider(), "6", eventBase), EventHandler {
    override fun getEventDefinitions(): List<EventDefinition<*>> =
        emptyList()

    override fun createEventHandlers(): List<Event<*, *>> =
        listOf(
            EventBinding(eventId(AdEventType.VideoPreload), ::callPreload).after(EventType.Init.ordinal),
            SimpleEvent(eventId(AdEventType.VideoPlatformLoadError), ::onPlatformLoadError),
            SimpleEvent(eventId(AdEventType.VideoPlatformLoad), ::onPlatformLoad),
            SimpleEvent(eventId(AdEventType.VideoShow), ::onShow).after(EventType.Init.ordinal),
            SimpleEvent(eventId(AdEventType.VideoPlatformShowError), ::onPlatformShowError),
            SimpleEvent(eventId(AdEventType.VideoPlatformShow), ::onPlatformShow),
            SimpleEvent(eventId(AdEventType.VideoPlatformReward), ::onPlatformReward),
            SimpleEvent(eventId(AdEventType.VideoPlatformClose), ::onPlatformClose),
        )

    override fun getConfig(): AdConfig? = VideoAdProvider.getInstance()

    fun onPlatformReward(event: Int, ad: VideoAdImpl, context: EventHandlerContext) {
        ad.reward()
    }

    /**
     * 监听平台广告关闭
     * @param event 事件实例
     * @param ad 视频广告
     * @param context 事件上下文
     */
    override fun onPlatformClose(event: Int, ad: VideoAdImpl, context: EventHandlerContext) {
        logger.log { "onPlatformClose-${provider.unionId}" }
        val revenueInfo = ad.revenueInfo()
        // runion and rcode become empty strings when revenueInfo() returns null, and spent is the
        // ad's elapsedMillis().
        AdEventLogger.report("play", ad.adInfo, mutableMapOf(
            "pname" to ad.getMeta().status,
            "runion" to (revenueInfo?.union ?: ""),
            "rcode" to (revenueInfo?.code ?: ""),
            "spent" to ad.elapsedMillis()
        ))
        // Removing the entry means each callback runs at most once per pending key. When nothing
        // is pending, neither a callback nor a reward metric follows.
        pendingCallbacks.remove(ad.getAdUnitKey())?.callback?.let { callback ->
            val isRewarded = ad.isRewarded()
            // A rewarded ad gives (1, Success text, ""), and any other ad gives (0, AdRewardFail
            // text, "").
            callback(
                if (isRewarded) 1 else 0,
                getLocalizedText(if (isRewarded) TextKey.Success else TextKey.AdRewardFail),
                ""
            )
            if (isRewarded) SystemMetrics.getSharedInstance().recordReward()
        }
        // This runs on every close, whether or not a callback was waiting.
        context.dispatcher.reset(event)
    }
}
