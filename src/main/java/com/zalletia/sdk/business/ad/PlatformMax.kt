/*
 * Sets up the AppLovin MAX SDK and supplies interstitial and rewarded ad platforms built on it.
 * init marks the object initialized and starts SDK setup, and each platform's isAvailable reports
 * that flag. A platform entry is made only when the matching configured id is non-empty. Each
 * platform creates its MAX ad object on first load and keeps it. It wires a listener to two atomic
 * slots, fills the load slot before loadAd and the show slot before showAd, and lets the listener
 * route callbacks back to the requesting BaseVideoAd.
 */
package com.zalletia.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

object PlatformMax {

    const val MEDIATOR_NAME = "max"

    @Volatile
    var initialized = false

    val isInitialized get() = initialized

    fun getInterstitialConfig(): AdConfig.PlatformEntry? {
        val id = AppContext.adUnitConfig.interstitialId
        // An empty id means no platform entry is offered at all.
        if (id.isEmpty()) return null
        return AdConfig.PlatformEntry(MaxInterstitialPlatform(), 1200000)
    }

    fun getRewardedConfig(): AdConfig.PlatformEntry? {
        val id = AppContext.adUnitConfig.rewardedId
        if (id.isEmpty()) return null
        return AdConfig.PlatformEntry(MaxRewardedPlatform(), 1200000)
    }

    fun init() {
        Napier.d { "PlatformMax initSDK" }
        // Needs ActivityHolder.applicationContext to be set before init runs, or the !! throws.
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityHolder.applicationContext!!)
        val sdk = AppLovinSdk.getInstance(ActivityHolder.applicationContext)
        sdk.setMediationProvider(MEDIATOR_NAME)
        // The flag is set before initializeSdk finishes, so isAvailable is already true while SDK
        // setup is still running.
        initialized = true
        AppLovinSdk.initializeSdk(ActivityHolder.applicationContext) { cfg ->
            Napier.d { "PlatformMax initialized - ${cfg.countryCode}" }
            // The country code from the SDK configuration is stored as a Crashlytics custom key.
            FirebaseCrashlytics.getInstance().setCustomKey("country", cfg.countryCode)
        }
    }

    // Network name and placement of the ad, or the mediator name and ad unit id
    fun getAdInfo(ad: MaxAd?): Pair<String, String> =
        if (AdmobHelper.isEnabled()) Pair(MEDIATOR_NAME, ad?.adUnitId ?: "")
        else Pair(ad?.networkName ?: "", ad?.networkPlacement ?: "")


    class MaxInterstitialPlatform : AdPlatform {
        // Read once when the platform is constructed, so a later config change does not reach an
        // existing instance.
        override val unionId: String = AppContext.adUnitConfig.interstitialUnitId
        override val isRequired: Boolean get() = false
        override val name: String get() = MEDIATOR_NAME
        override fun isAvailable(): Boolean = PlatformMax.isInitialized

        private val loadVad = atomic<BaseVideoAd?>(null)
        private val showVad = atomic<BaseVideoAd?>(null)
        // Created lazily on the first load with a non-empty unionId, then reused for every later
        // load and show.
        private var interstitialAd: MaxInterstitialAd? = null

        override fun load(vad: BaseVideoAd) {
            if (unionId.isEmpty()) {
                vad.dispatchEvent(AdEventType.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            if (interstitialAd == null) {
                interstitialAd = MaxInterstitialAd(unionId, ActivityHolder.applicationContext!!).also { obj ->
                    val listener = MaxFullscreenAdListener(loadVad, showVad)
                    obj.setRevenueListener(listener)
                    obj.setListener(listener)
                }
            }
            val interstitial = interstitialAd!!
            // An ad that is already ready is reported as loaded right away. Clearing loadVad stops
            // an earlier pending request from also getting a later load callback.
            if (interstitial.isReady) {
                loadVad.value = null
                vad.dispatchEvent(AdEventType.VideoPlatformLoad, true)
                return
            }
            // The slot must be filled before loadAd, so the load callback finds the ad to notify.
            loadVad.value = vad
            interstitial.loadAd()
        }

        override fun show(vad: BaseVideoAd) {
            if (interstitialAd != null && interstitialAd!!.isReady) {
                // Set before showAd, so display, revenue, click and hide callbacks reach this ad.
                showVad.value = vad
                interstitialAd!!.showAd(vad.placementName, vad.buildTrackingKey())
                return
            }
            // A show is also refused when load was never called, because the ad object still does
            // not exist.
            vad.dispatchEvent(AdEventType.VideoPlatformShowError, Exception("not ready yet"))
        }
    }


    class MaxRewardedPlatform : AdPlatform {
        override val unionId: String = AppContext.adUnitConfig.rewardedUnitId
        override val isRequired: Boolean get() = false
        override val name: String get() = MEDIATOR_NAME
        override fun isAvailable(): Boolean = PlatformMax.isInitialized

        private val loadVad = atomic<BaseVideoAd?>(null)
        private val showVad = atomic<BaseVideoAd?>(null)
        private var rewardedAd: MaxRewardedAd? = null

        override fun load(vad: BaseVideoAd) {
            if (unionId.isEmpty()) {
                vad.dispatchEvent(AdEventType.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            if (rewardedAd == null) {
                // Unlike the interstitial, the rewarded ad comes from MaxRewardedAd.getInstance
                // with the same unionId and context, and uses MaxRewardedAdListener.
                rewardedAd = MaxRewardedAd.getInstance(unionId, ActivityHolder.applicationContext!!).also { obj ->
                    val listener = MaxRewardedAdListener(loadVad, showVad)
                    obj.setRevenueListener(listener)
                    obj.setListener(listener)
                }
            }
            val rewarded = rewardedAd!!
            // A ready ad is reported as loaded at once, and the stale load request is dropped, as
            // in the interstitial path.
            if (rewarded.isReady) {
                loadVad.value = null
                vad.dispatchEvent(AdEventType.VideoPlatformLoad, true)
                return
            }
            loadVad.value = vad
            rewarded.loadAd()
        }

        override fun show(vad: BaseVideoAd) {
            if (rewardedAd != null && rewardedAd!!.isReady) {
                // Filling showVad first routes the ad callbacks to this vad before the rewarded ad
                // is displayed.
                showVad.value = vad
                rewardedAd!!.showAd(vad.placementName, vad.buildTrackingKey())
                return
            }
            vad.dispatchEvent(AdEventType.VideoPlatformShowError, Exception("not ready yet"))
        }
    }

}
