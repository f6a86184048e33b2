package com.zalletia.sdk.business.ad

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder

object AdmobHelper {

    const val PLATFORM_NAME = "admob"

    /**
     * Read once on first use; later changes to AppContext.admobEnabled have no effect.
     */
    private val enabledLazy = lazy {
        AppContext.admobEnabled
    }

    /**
     * An empty interstitial unit id means no entry, and null is returned.
     */
    fun createInterstitialEntry(): AdConfig.PlatformEntry? {
        AppContext.adUnitConfig.interstitialId.takeIf { it.isNotEmpty() } ?: return null
        return AdConfig.PlatformEntry(AdmobInterstitial(), 1800000)
    }
    fun createRewardedEntry(): AdConfig.PlatformEntry? {
        AppContext.adUnitConfig.rewardedId.takeIf { it.isNotEmpty() } ?: return null
        return AdConfig.PlatformEntry(AdmobRewardedAd(), 1800000)
    }

    fun isEnabled() = enabledLazy.value

    /**
     * Consent is set on the MBridge SDK before MobileAds.initialize runs. The activity must be
     * non-null here, or the !! throws.
     */
    internal fun initialize() {
        if (isEnabled()) {
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(ActivityHolder.activity, 1)
        }
        MobileAds.initialize(ActivityHolder.activity!!, ::onInitialized)
    }

    private fun onInitialized(initializationStatus: InitializationStatus) {

    }

}
