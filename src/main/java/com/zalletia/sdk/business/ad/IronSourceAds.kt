/*
 * Wraps the IronSource SDK's global rewarded-video and interstitial units as two AdPlatform
 * implementations. The SDK reports through process-wide listeners rather than per-request
 * callbacks. The companion therefore keeps four atomic slots that record which BaseVideoAd is
 * loading or showing each unit. Platform load and show write a slot, and the listener classes read
 * or clear it to route each SDK callback to that ad. init must run first: it registers the
 * listeners and starts the SDK, and isAvailable stays false until the init callback sets enabled.
 * With an empty app key, init does nothing and both factories return null.
 */
package com.zalletia.sdk.business.ad

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.logger.SdkLogger
import kotlinx.atomicfu.atomic

class IronSourceAds {

    companion object IronSourceInitializer {

        const val PLATFORM_NAME = "is"

        private val logger = SdkLogger(IronSourceAds::class)

        /**
         * Volatile so the write made from the SDK init callback is seen by isAvailable callers on
         * other threads.
         */
        @Volatile
        private var enabled = false

        /**
         * Each slot tracks only one ad per unit. A second load or show before the SDK answers
         * overwrites the first ad, which then receives no further events.
         */
        private val loadingRewarded = atomic<BaseVideoAd?>(null)
        private val showingRewarded = atomic<BaseVideoAd?>(null)
        private val loadingInterstitial = atomic<BaseVideoAd?>(null)
        private val showingInterstitial = atomic<BaseVideoAd?>(null)

        fun rewardedPlatform(): AdConfig.PlatformEntry? {
            // No entry is produced without an app key, matching init, which skips SDK setup in the
            // same case.
            return if (AppContext.adUnitConfig.appKey.isEmpty()) null else AdConfig.PlatformEntry(IronSourceRewardedPlatform(), Int.MAX_VALUE)
        }

        fun interstitialPlatform(): AdConfig.PlatformEntry? {
            return if (AppContext.adUnitConfig.appKey.isEmpty()) null else AdConfig.PlatformEntry(IronSourceInterstitialPlatform(), Int.MAX_VALUE)
        }

        fun init() {
            val appKey = AppContext.adUnitConfig.appKey
            if (appKey.isEmpty()) {
                logger.log { "appKey empty, skip init" }
                return
            }
            IronSource.addImpressionDataListener(IronSourceImpressionListener())
            // Manual-load mode means rewarded videos are fetched only when loadRewardedVideo is
            // called from IronSourceRewardedPlatform.load.
            IronSource.setManualLoadRewardedVideo(IronSourceRewardedListener())
            IronSource.setInterstitialListener(IronSourceInterstitialListener())
            val units = arrayOf(IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL)
            // onInitSuccess is the init-finished listener, and both platforms report unavailable
            // until it runs.
            IronSource.init(ActivityHolder.activity, appKey, this::onInitSuccess, *units)
        }

        private fun onInitSuccess() {
            enabled = true
        }
    }

    private class IronSourceImpressionListener : ImpressionDataListener {
        override fun onImpressionSuccess(impressionData: ImpressionData?) {
            logger.log { "onImpressionSuccess - $impressionData" }
            if (impressionData == null) return

            val adType: String
            val value: BaseVideoAd?
            when (impressionData.adUnit) {
                "rewarded_video" -> {
                    adType = "6"
                    value = showingRewarded.value
                }
                "interstitial" -> {
                    adType = "3"
                    value = showingInterstitial.value
                }
                else -> return
            }
            // 收益
            val info = AdRevenueInfo(PLATFORM_NAME, impressionData.placement, impressionData.revenue, impressionData.precision)
            // While an ad of this unit is tracked as showing, revenue goes through that ad. If the
            // slot has already been cleared, for example by a close, the revenue is logged
            // directly with the instance id instead.
            if (value != null) {
                value.reportRevenue(info)
                return
            }
            val logInfo = AdInfo(PLATFORM_NAME, adType, impressionData.instanceId)
            AdEventLogger.reportRevenue(logInfo, info)
        }
    }

    class IronSourceRewardedPlatform : AdPlatform {

        override val name = PLATFORM_NAME

        /**
         * The unionId is empty because the placement is chosen by vad.placementName at show time.
         */
        override val unionId: String
            get() = ""

        override fun isAvailable() = enabled

        override val isRequired = false

        override fun show(vad: BaseVideoAd) {
            if (IronSource.isRewardedVideoAvailable()) {
                // The slot is set before showRewardedVideo so that callbacks fired during the show
                // can find this ad.
                showingRewarded.value = vad
                IronSource.showRewardedVideo(vad.placementName)
            } else {
                vad.dispatchEvent(AdEventType.VideoPlatformShowError, Exception("not ready yet"))
            }
        }

        override fun load(vad: BaseVideoAd) {
            // When an ad is already available the load succeeds at once. Clearing the slot stops a
            // later onRewardedVideoAdReady from sending a second load event to an older vad.
            if (IronSource.isRewardedVideoAvailable()) {
                loadingRewarded.value = null
                vad.dispatchEvent(AdEventType.VideoPlatformLoad, true)
            } else {
                loadingRewarded.value = vad
                IronSource.loadRewardedVideo()
            }
        }
    }

    private class IronSourceRewardedListener : RewardedVideoManualListener {

        /**
         * The loading slot is read only when the logger evaluates the message.
         */
        private object RewardedReadyMessage : () -> String {
            override fun invoke() = "onRewardedVideoAdReady - ${loadingRewarded.value != null}"
        }

        override fun onRewardedVideoAdReady() {
            logger.log(msg = RewardedReadyMessage)
            // getAndSet(null) gives each pending load at most one outcome, even if both ready and
            // failed arrive. Ready callbacks with no pending load are dropped.
            loadingRewarded.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformLoad, true)
            }
        }

        private object RewardedLoadFailedMessage : () -> String {
            override fun invoke() = "onRewardedVideoAdLoadFailed - ${loadingRewarded.value != null}"
        }

        override fun onRewardedVideoAdLoadFailed(ironSourceError: IronSourceError?) {
            logger.log(msg = RewardedLoadFailedMessage)
            loadingRewarded.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformLoadError, Exception(ironSourceError.toString()))
            }
        }

        /**
         * Availability is read directly through isRewardedVideoAvailable in load and show, so this
         * callback carries nothing.
         */
        override fun onRewardedVideoAvailabilityChanged(isAvailable: Boolean) {
        }

        private object RewardedOpenedMessage : () -> String {
            override fun invoke() = "onRewardedVideoAdOpened"
        }

        // ad shown
        override fun onRewardedVideoAdOpened() {
            logger.log(msg = RewardedOpenedMessage)
            // The slot is read but not cleared, because opened, reward and click can all arrive
            // during one show. Only close or show failure ends the routing.
            showingRewarded.value?.apply {
                dispatchEvent(AdEventType.VideoPlatformShow, AdRevenueInfo(PLATFORM_NAME, placementName))
            }
        }

        private object RewardedClosedMessage : () -> String {
            override fun invoke() = "onRewardedVideoAdClosed"
        }

        override fun onRewardedVideoAdClosed() {
            logger.log(msg = RewardedClosedMessage)
            // After this clear, any reward or click callback arriving late is ignored.
            showingRewarded.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformClose, null)
            }
        }

        override fun onRewardedVideoAdStarted() {
        }

        // callback for complete
        private object RewardedRewardedMessage : () -> String {
            override fun invoke() = "onRewardedVideoAdRewarded"
        }

        /**
         * The reward is delivered only while the showing slot is still set, so it is lost if it
         * arrives after the close callback.
         */
        override fun onRewardedVideoAdRewarded(placement: Placement?) {
            logger.log(msg = RewardedRewardedMessage)
            showingRewarded.value?.apply {
                dispatchEvent(AdEventType.VideoPlatformReward, null)
            }
        }

        override fun onRewardedVideoAdEnded() {
        }

        override fun onRewardedVideoAdClicked(placement: Placement?) {
            // 广告如果被点击
            showingRewarded.value?.apply {
                val info = AdRevenueInfo(PLATFORM_NAME, placementName)
                reportClick(info)
            }
        }

        // 广告展示失败
        override fun onRewardedVideoAdShowFailed(error: IronSourceError?) {
            logger.log(msg = RewardedShowFailedMessage)
            showingRewarded.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformShowError, Exception(error.toString()))
            }
        }

        private object RewardedShowFailedMessage : () -> String {
            override fun invoke() = "onRewardedVideoAdShowFailed"
        }
    }

    class IronSourceInterstitialPlatform : AdPlatform {

        override val name = PLATFORM_NAME

        override val unionId: String
            get() = ""

        override fun isAvailable() = enabled

        override val isRequired = false

        /**
         * Unlike rewarded video, no placement is passed to the SDK, though placementName still
         * labels the show event.
         */
        override fun show(vad: BaseVideoAd) {
            if (IronSource.isInterstitialReady()) {
                showingInterstitial.value = vad
                IronSource.showInterstitial()
            } else {
                vad.dispatchEvent(AdEventType.VideoPlatformShowError, Exception("not ready yet"))
            }
        }

        override fun load(vad: BaseVideoAd) {
            // This follows the same immediate-success and stale-slot rule as rewarded load.
            if (IronSource.isInterstitialReady()) {
                loadingInterstitial.value = null
                vad.dispatchEvent(AdEventType.VideoPlatformLoad, true)
            } else {
                loadingInterstitial.value = vad
                IronSource.loadInterstitial()
            }
        }
    }

    private class IronSourceInterstitialListener : InterstitialListener {

        // load finished
        override fun onInterstitialAdReady() {
            // The atomic swap gives at most one load result per pending interstitial load.
            loadingInterstitial.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformLoad, true)
            }
        }

        // error.
        override fun onInterstitialAdLoadFailed(ironSourceError: IronSourceError?) {
            loadingInterstitial.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformLoadError, Exception(ironSourceError.toString()))
            }
        }

        // 展示失败
        override fun onInterstitialAdShowFailed(ironSourceError: IronSourceError?) {
            showingInterstitial.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformShowError, Exception(ironSourceError.toString()))
            }
        }

        // 开始展示
        override fun onInterstitialAdOpened() {
            showingInterstitial.value?.apply {
                dispatchEvent(AdEventType.VideoPlatformShow, AdRevenueInfo(PLATFORM_NAME, placementName))
            }
        }

        /**
         * The show event is already sent from onInterstitialAdOpened, so nothing is dispatched
         * here.
         */
        override fun onInterstitialAdShowSucceeded() {
        }

        // 关闭时
        override fun onInterstitialAdClosed() {
            // Clearing on close means a click reported after closing no longer reaches the ad.
            showingInterstitial.getAndSet(null)?.apply {
                dispatchEvent(AdEventType.VideoPlatformClose, null)
            }
        }

        override fun onInterstitialAdClicked() {
            // 广告如果被点击
            showingInterstitial.value?.apply {
                val info = AdRevenueInfo(PLATFORM_NAME, placementName)
                reportClick(info)
            }
        }
    }
}
