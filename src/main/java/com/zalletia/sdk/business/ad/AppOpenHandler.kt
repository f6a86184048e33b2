/*
 * Drives app-open ads through BaseHandler with AdmobPlatform and adds a small state machine so
 * that a stop event can answer a pending show early. state is 0 when idle, 1 while a show's
 * callback waits in result, and 2 after an AdOpenAppStop arrived during that wait. onShow moves to
 * 1. onAppOpenStop answers with code 0 and moves to 2. interceptOnShowPreload either blocks the
 * show in state 2, or answers success and returns to 0.
 */
package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.getLocalizedText
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent

class AppOpenHandler(eventBase: Int) :
    BaseHandler(
        AdmobPlatform(),
        "1",
        eventBase
    ), EventHandler {
    override fun getEventDefinitions(): List<EventDefinition<*>> =
        emptyList()

    private var state: Int = 0
    private var result: ((Int, String, String) -> Unit)? = null
    /**
     * Most ids are mapped through eventId. AdOpenAppStop uses the raw EventType ordinal instead.
     * Preload and show are ordered after Init.
     */
    override fun createEventHandlers(): List<Event<*, *>> {
        return arrayOf(
            EventBinding(
                eventId(AdEventType.VideoPreload),
                this::callPreload
            ).after(EventType.Init.ordinal),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformLoadError),
                this::onPlatformLoadError
            ),
            SimpleEvent(
                eventId(AdEventType.VideoPlatformLoad),
                this::onPlatformLoad
            ),

            SimpleEvent(
                eventId(AdEventType.VideoShow),
                this::onShow
            ).after(EventType.Init.ordinal),

            SimpleEvent(
                eventId(AdEventType.VideoPlatformShowError),
                this::onPlatformShowError
            ),
            SimpleEvent(
                eventId(AdEventType.VideoPlatformShow),
                this::onPlatformShow
            ),
            SimpleEvent(
                eventId(AdEventType.VideoPlatformClose),
                this::onPlatformClose
            ),

            SimpleEvent(
                EventType.AdOpenAppStop.ordinal,
                this::onAppOpenStop
            ),
        ).toList()
    }


    override fun onShow(
        event: Int,
        options: ShowOptions,
        context: EventHandlerContext
    ) {
        // If another full-screen ad is already up, the caller gets success (code 1) at once and no
        // show starts.
        if (AppContext.isFullScreenShowing.value) {
            logger.log { "callShow-${provider.unionId},screen" }
            options.callback.invoke(1, getLocalizedText(TextKey.Success), "")
        } else {
            // state and result are set before delegating, so a stop arriving during the show flow
            // finds a callback to answer.
            state = 1
            result = options.callback
            super.onShow(event, options, context)
        }
    }

    override fun interceptOnShowPreload(ad: VideoAdImpl, options: ShowOptions): Boolean {
        // A stop already answered the caller, so the show is reported as open_stop and true is
        // returned.
        if (state == 2) {
            AdEventLogger.report("open_stop",ad.adInfo, mutableMapOf())
            return true
        }
        // The pending result is answered here, so later show callbacks are only logged.
        options.callback = { _, _, _ ->
            logger.log { "interceptOnShowPreload AppOpenAd fake callback" }
        }
        // Example: onShow stored callback c with state 1; here c gets (1, success text, "") and
        // state returns to 0 with result cleared.
        result?.invoke(1, getLocalizedText(TextKey.Success), "")
        state = 0
        result = null
        return false
    }


    private fun onAppOpenStop(
        event: Int,
        data: Any?,
        context: EventHandlerContext
    ) {
        // Only a waiting show is answered. In states 0 and 2 the stop is ignored, so a caller is
        // not answered twice.
        if (state == 1) {

            // result is non-null in state 1 because onShow sets both, and both paths here that
            // leave state 1 also clear it.
            result!!(0, getLocalizedText(TextKey.AdAppOpenStop), "")
            // State 2 makes the next interceptOnShowPreload block the show; the next onShow sets
            // it back to 1.
            state = 2
            result = null
        }
    }
}
