/*
 * Connects interstitial video ads to the event system by building a BaseHandler around a new
 * AdPlatformRouter. It registers callbacks for the preload and show requests and for the
 * platform's load and show results. Its config comes from the router's companion, so all handlers
 * share one AdConfig.
 */
package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.SimpleEvent

class VideoAdHandler(
    eventBase: Int
) : BaseHandler(AdPlatformRouter(), "3", eventBase),
    EventHandler {

    override fun getConfig(): AdConfig? {
        return AdPlatformRouter.config
    }
    override fun getEventDefinitions(): List<EventDefinition<*>> =
        listOf()

    /**
     * Only the preload and show requests are chained with after(EventType.Init.ordinal). The
     * platform result events from load and show are bound without it.
     */
    override fun createEventHandlers(): List<Event<*, *>> =
        listOf(
            EventBinding(eventId(AdEventType.VideoPreload), ::callPreload).after(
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
            ).after(EventType.Init.ordinal),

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
