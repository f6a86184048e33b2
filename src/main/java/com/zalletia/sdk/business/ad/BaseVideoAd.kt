/*
 * Keeps one loaded ad object together with the time it was stored, held in an atomic pair, and
 * checks that ad's freshness against expiresMillis. Ad details come from the subclass's getMeta().
 * Events are sent under ids offset by eventBase, and click and revenue reports are passed to
 * AdEventLogger. valid() stays false until setCachedAd has run, unless expiresMillis is
 * Int.MAX_VALUE.
 */
package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.event.EventDispatcher
import kotlinx.atomicfu.atomic

abstract class BaseVideoAd(val eventBase: Int, val expiresMillis: Int = 20 * 60 * 1_000) {
    val cachedEntry = atomic<Pair<Long, Any>?>(null)

    abstract fun getMeta(): AdInfo

    open fun getAdType(): String {
        return getMeta().adType
    }

    fun getAdUnitKey(): String {
        return getMeta().id
    }

    val cachedValue: Any?
        get() = cachedEntry.value?.second

    open fun getPlatformName(): String {
        return getMeta().platformName
    }

    val placementName: String
        get() = getMeta().status

    fun setCachedAd(ad: Any) {
        cachedEntry.value = System.currentTimeMillis() to ad
    }

    fun valid(fromCheck: Boolean = false): Boolean {
        if (expiresMillis == Int.MAX_VALUE) return true
        // With no stored ad the result is false. A normal call allows five extra minutes. For an
        // ad stored at minute 0 with the 20-minute default, at minute 22 valid() is true (limit
        // 25) while valid(true) is false (limit 20).
        return (cachedEntry.value?.first ?: return false).let {
            it + expiresMillis + (if (fromCheck) 0 else 5 * 60 * 1_000) > System.currentTimeMillis()
        }
    }

    /**
     * 触发平台广告事件
     * @param event 事件类型
     * @param data 事件数据
     */
    open fun dispatchEvent(event: AdEventType, data: Any?) {
        val evt = event.ordinal + eventBase
        // Listeners get the pair (this, data), or just this when data is null.
        EventDispatcher.dispatch(evt, if (data != null) this to data else this, true)
    }

    fun buildTrackingKey(): String {
        // The key always has five ^-separated parts, an empty one for an empty field, e.g.
        // "key^^1.0^dev^id".
        return buildList {
            add(AppContext.adUnitConfig.appKey)
            add(AppContext.adUnitConfig.channel)
            add(AppContext.adUnitConfig.appVersion)
            add(AppContext.getCachedAppConfig().deviceId)
            add(getMeta().id)
        }.joinToString("^")
    }

    open fun reportClick(data: AdRevenueInfo) {
        AdEventLogger.reportClick(getMeta(), data)
    }

    open fun reportRevenue(data: AdRevenueInfo) {
        AdEventLogger.reportRevenue(getMeta(), data)
    }
}
