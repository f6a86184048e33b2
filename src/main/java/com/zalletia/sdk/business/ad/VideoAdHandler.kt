package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.SimpleEvent

/**
 * Passes "3" to VideoHandler, the same type key AdPlatformRouter.config uses for its AdConfig, so
 * the two must stay in step.
 */
class VideoAdHandler(
    eventBase: Int
) : VideoHandler(AdPlatformRouter(), "3", eventBase),
    EventHandler {

    /**
     * Null when no platform entry was collected, so callers must handle an ad type with no
     * configuration.
     */
    override fun getConfig(): AdConfig? {
        return AdPlatformRouter.config
    }
    override val eventListeners: List<EventDefinition<*>>
        get() = listOf()

    override val eventHandlers: List<Event<*, *>>
        get() = listOf(
            EventBinding(eventId(AdEventType.VideoPreload), ::callPreload).withStates(
                EventType.Init.ordinal
            ),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformLoadError), ::onPlatformLoadError
            ),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformLoad), ::onPlatformLoad
            ),

            SimpleEvent(
                eventId(AdEventType.VideoShow), ::onShow
            ).withStates(EventType.Init.ordinal),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformShowError), ::onPlatformShowError
            ),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformShow), ::onPlatformShow
            ),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformClose), ::onPlatformClose
            ),
        )

}
