package com.zalletia.sdk.business.ad

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.zalletia.sdk.business.ConfigManager
import com.zalletia.sdk.business.SdkConfig
import com.zalletia.sdk.common.ActivityHolder

object AdmobHelper {

    const val PLATFORM_NAME = "admob"

    /**
     * Read once on first use; later changes to SdkConfig.admobEnabled have no effect.
     */
    private val enabledLazy = lazy {
        SdkConfig.admobEnabled
    }

    /**
     * An empty interstitial unit id means no entry, and null is returned.
     */
    fun createInterstitialEntry(): AdConfig.PlatformEntry? {
        ConfigManager.adUnitConfig.interstitialId.takeIf { it.isNotEmpty() } ?: return null
        return AdConfig.PlatformEntry(AdmobInterstitial(), 1800000)
    }
    fun createRewardedEntry(): AdConfig.PlatformEntry? {
        ConfigManager.adUnitConfig.rewardedId.takeIf { it.isNotEmpty() } ?: return null
        return AdConfig.PlatformEntry(AdmobRewardedAd(), 1800000)
    }

    fun isEnabled() = enabledLazy.value

    /**
     * Consent is set on the MBridge SDK before MobileAds.initialize runs. currentActivity must be
     * non-null here, or the !! throws.
     */
    internal fun initialize() {
        if (isEnabled()) {
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(ActivityHolder.currentActivity, 1)
        }
        MobileAds.initialize(ActivityHolder.currentActivity!!, ::onInitialized)
    }

    private fun onInitialized(initializationStatus: InitializationStatus) {

    }

}
