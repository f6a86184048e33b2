package com.zalletia.sdk.business.ad

import com.zalletia.sdk.business.AppContext
import kotlinx.atomicfu.atomic

/**
 * One full-screen ad of a handler, loaded and shown by [platform]. It records the reward and
 * what served the show, and keeps AppContext.isFullScreenShowing true from show to close.
 */
class VideoAdImpl(
    eventBase: Int,
    val adInfo: AdInfo,
    val platform: AdPlatform,
    expiresMillis: Int = 20 * 60 * 1_000
) : BaseVideoAd(eventBase, expiresMillis) {
    private val rewarded = atomic(false)
    private val shown = atomic<Pair<Long, AdRevenueInfo>?>(null)

    override fun getMeta(): AdInfo = adInfo

    fun reward() {
        rewarded.value = true
    }

    fun isRewarded(): Boolean = rewarded.value

    fun onShown(info: AdRevenueInfo) {
        shown.value = System.currentTimeMillis() to info
    }

    fun revenueInfo(): AdRevenueInfo? = shown.value?.second

    /** Milliseconds since the ad was shown, 0 when it was not. */
    fun elapsedMillis(): Long = shown.value?.let { System.currentTimeMillis() - it.first } ?: 0L

    override fun dispatchEvent(event: AdEventType, data: Any?) {
        when (event) {
            AdEventType.VideoPlatformShow -> AppContext.isFullScreenShowing.value = true
            AdEventType.VideoPlatformShowError, AdEventType.VideoPlatformClose ->
                AppContext.isFullScreenShowing.value = false
            else -> {}
        }
        super.dispatchEvent(event, data)
    }
}
