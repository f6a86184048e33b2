package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.push.EventDispatcher
import com.zalletia.sdk.business.push.EventParam
import com.zalletia.sdk.business.push.EventTracker
import com.zalletia.sdk.business.push.EventType

/**
 * Reports ads: what happened to an ad goes to the server's ad log, its clicks and revenue to the
 * push listeners.
 */
object AdEventLogger {

    /** Sends [event] of the ad [info], with [data] and what identifies the ad, to the ad log. */
    fun report(event: String, info: AdInfo, data: MutableMap<String, Any>) {
        data["aid"] = info.id
        data["platform"] = info.platformName
        data["type"] = info.adType
        data["union"] = info.unionId
        AppContext.eventReporter().sendToPath(EventTracker.AD_PATH, mapOf("event" to event, "data" to data))
    }

    /** A click on the ad [info]. */
    fun reportClick(info: AdInfo, data: AdRevenueInfo) {
        EventDispatcher.dispatch(EventType.AdClick, params(info, data))
    }

    /** Revenue paid for the ad [info]. */
    fun reportRevenue(info: AdInfo, data: AdRevenueInfo) {
        EventDispatcher.dispatch(EventType.AdRevenue, params(info, data))
    }

    private fun params(info: AdInfo, data: AdRevenueInfo): Map<EventParam, Any?> = mapOf(
        EventParam.AdPlatform to info.platformName,
        EventParam.AdSource to data.code,
        EventParam.AdFormat to info.adType,
        EventParam.AdUnitName to data.union,
        EventParam.AdPrecision to data.precision,
        EventParam.AdPlacement to info.status,
        EventParam.Value to data.value,
        EventParam.Currency to data.currency,
    )
}
