/*
 * Sends rewarded-ad loading, showing and availability to AdmobRewardedAd when
 * AdmobHelper.isEnabled(), and otherwise to MaxRewardedPlatform; the choice is made once per
 * instance. The companion builds one shared AdConfig of type "6" on first access.
 */
package com.zalletia.sdk.business.ad

class VideoAdProvider : AdPlatform {
    val delegate: AdPlatform = if (AdmobHelper.isEnabled()) {
        AdmobRewardedAd()
    } else {
        PlatformMax.MaxRewardedPlatform()
    }

    override val isRequired: Boolean
        get() = false
    override val name: String
        get() = delegate.name

    override fun isAvailable(): Boolean {
        return delegate.isAvailable()
    }

    override val unionId: String
        get() = delegate.unionId

    override fun show(vad: BaseVideoAd) {
        delegate.show(vad)
    }

    override fun load(vad: BaseVideoAd) {
        delegate.load(vad)
    }

    companion object {
        /**
         * Built lazily once, so isEnabled() is read only at first access. When no entry is added,
         * the result is null rather than an AdConfig with an empty list.
         */
        private val sharedConfig: AdConfig? by lazy {
            buildList {
                if (AdmobHelper.isEnabled()) {
                    PlatformMax.getRewardedConfig()?.also { add(it) }
                } else {
                    AdmobHelper.createRewardedEntry()?.also { add(it) }
                }
                IronSourceAds.rewardedPlatform()?.also { add(it) }
            }.takeIf { it.isNotEmpty() }?.let {
                AdConfig("6", it)
            }
        }

        fun getInstance(): AdConfig? = sharedConfig
    }
}
