/*
 * Chooses one interstitial backend when constructed and forwards every AdPlatform call to it, so
 * callers never see which SDK serves the ad. The companion separately gathers platform entries
 * into a lazily built AdConfig that all instances share.
 */
package com.zalletia.sdk.business.ad

internal class AdPlatformRouter : AdPlatform {

    override val isRequired: Boolean
        get() = false

    /**
     * Decided once per instance; because AdmobHelper caches its flag on first read, every instance
     * picks the same backend.
     */
    private val platform: AdPlatform = if (AdmobHelper.isEnabled()) {
        AdmobInterstitial()
    } else {
        PlatformMax.MaxInterstitialPlatform()
    }

    override val name: String
        get() = platform.name

    override fun isAvailable(): Boolean {
        return platform.isAvailable()
    }

    override val unionId: String
        get() = platform.unionId

    override fun show(vad: BaseVideoAd) {
        platform.show(vad)
    }

    override fun load(vad: BaseVideoAd) {
        platform.load(vad)
    }

    companion object {
        // Collects the available interstitial platform entries; null when none is configured
        private val configLazy = lazy {
            val list: MutableList<AdConfig.PlatformEntry> = mutableListOf()
            val admob = AdmobHelper
            if (admob.isEnabled()) {
                val entry = PlatformMax.getInterstitialConfig()
                if (entry != null) {
                    list += entry
                }
            } else {
                val entry = admob.createInterstitialEntry()
                if (entry != null) {
                    list += entry
                }
            }
            // Added in both branches, so the list can end up with at most two entries.
            val entry = IronSourceAds.interstitialPlatform()
            if (entry != null) {
                list += entry
            }
            // An empty list yields null rather than an AdConfig with no entries.
            return@lazy if (list.isEmpty()) null else AdConfig(
                "3",
                list
            )
        }

        val config: AdConfig? by configLazy
    }
}
