package com.zalletia.sdk.business.ad

import com.zalletia.sdk.common.executor.TaskExecutor
import kotlinx.atomicfu.atomic

/**
 * The backup platforms of the ad type [type] (the key its handler was made with), each with how
 * long its loaded ad stays valid and the ad it has loading or loaded. The handler shows one of
 * these ads when its own platform has none ready.
 */
class AdConfig(val type: String, val entries: List<PlatformEntry>) {

    class PlatformEntry(val platform: AdPlatform, val expiresMillis: Int) {
        val ad = atomic<VideoAdImpl?>(null)
    }

    /**
     * Starts a load on each available platform that has no ad loading or still valid. Nothing
     * loads before the handler of [type] exists, as the load results go to its events.
     */
    fun load() {
        val eventBase = BaseHandler.eventBaseOf(type) ?: return
        for (entry in entries) {
            val ad = entry.ad.value
            if (!entry.platform.isAvailable() || ad != null && (ad.cachedValue == null || ad.valid(true))) continue
            val info = AdInfo(entry.platform.name, type, entry.platform.unionId)
            val next = VideoAdImpl(eventBase, info, entry.platform, entry.expiresMillis)
            if (entry.ad.compareAndSet(ad, next)) TaskExecutor.runOnUi { entry.platform.load(next) }
        }
    }

    /** Takes the first loaded ad that is still valid out of its entry, for a show. */
    fun take(): VideoAdImpl? {
        for (entry in entries) {
            val ad = entry.ad.value ?: continue
            if (ad.cachedValue != null && ad.valid() && entry.ad.compareAndSet(ad, null)) return ad
        }
        return null
    }

    /** Drops an ad whose load failed, so that the next load tries its platform again. */
    fun remove(ad: VideoAdImpl) {
        for (entry in entries) {
            entry.ad.compareAndSet(ad, null)
        }
    }
}
