/*
 * Adapts a Google Mobile Ads rewarded ad to the AdPlatform interface. load requests an ad and
 * passes the loaded RewardedAd to the BaseVideoAd in a VideoPlatformLoad event. show later casts
 * vad.cachedValue back to RewardedAd and displays it. Every SDK callback becomes a dispatchEvent,
 * reportClick or reportRevenue call on the same BaseVideoAd, so that object is the only state
 * linking the two steps. Both methods need ActivityHolder.activity to be non-null.
 */
package com.zalletia.sdk.business.ad

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder
import io.github.aakira.napier.Napier

class AdmobRewardedAd : AdPlatform {

    override val unionId = AppContext.adUnitConfig.rewardedId

    override val name = "admob"

    override fun isAvailable() = true

    override val isRequired = false

    override fun show(vad: BaseVideoAd) {
        // The cast throws unless cachedValue already holds a RewardedAd, so show must only run
        // once an ad object has been stored there.
        val ad = vad.cachedValue as RewardedAd
        // The callback is replaced on every show, so close, error, click and show events always go
        // to the vad passed in this call.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                val info = AdRevenueInfo(name, ad.adUnitId)
                vad.reportClick(info)
            }

            override fun onAdDismissedFullScreenContent() {
                vad.dispatchEvent(AdEventType.VideoPlatformClose, null)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                val exception = Exception("code: ${error.code}, msg:${error.message}")
                vad.dispatchEvent(AdEventType.VideoPlatformShowError, exception)
            }

            override fun onAdShowedFullScreenContent() {
                val info = AdRevenueInfo(name, ad.adUnitId)
                vad.dispatchEvent(AdEventType.VideoPlatformShow, info)
            }
        }
        // The reward listener is separate from fullScreenContentCallback and fires
        // VideoPlatformReward independently of the close event.
        val uer = OnUserEarnedRewardListener {
            vad.dispatchEvent(AdEventType.VideoPlatformReward, null)
        }
        // The !! throws a NullPointerException when no activity is held.
        ad.show(ActivityHolder.activity!!, uer)
    }

    /**
     * Napier takes the message as a () -> String supplier, so the text is produced only when the
     * log is actually written.
     */
    private object DisabledMessage : () -> String {
        override fun invoke() = "admob enable = false"
    }

    override fun load(vad: BaseVideoAd) {
        // When AppContext.admobEnabled is false, the fixed unit id below is used and unionId is
        // never checked. Only the enabled path fails on an empty unionId.
        val adUnitId = if (AppContext.admobEnabled) {
            // The early return means no request is made and the only result is the load-error
            // event.
            if (unionId.isEmpty()) {
                vad.dispatchEvent(AdEventType.VideoPlatformLoadError, Exception("unionId empty"))
                return
            } else {
                unionId
            }
        } else {
            Napier.w(tag = AdmobRewardedAd::class.simpleName, message = DisabledMessage)
            "ca-app-pub-3940256099942544/5224354917"
        }
        val request = AdRequest.Builder().build()
        return RewardedAd.load(ActivityHolder.activity!!, adUnitId, request, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                // The paid listener is attached before the load event is sent, so revenue reported
                // during a later show reaches onPaidEvent with this same vad.
                ad.setOnPaidEventListener { onPaidEvent(vad, ad, it) }
                vad.dispatchEvent(AdEventType.VideoPlatformLoad, ad)
            }

            override fun onAdFailedToLoad(loadError: LoadAdError) {
                Napier.w(tag = AdmobRewardedAd::class.simpleName, message = { "admob load fail - $loadError" })
                val exception = Exception("code:${loadError.code}, msg:${loadError.message}")
                vad.dispatchEvent(AdEventType.VideoPlatformLoadError, exception)
            }
        })
    }

    // 收益回调
    private fun onPaidEvent(vad: BaseVideoAd, ad: RewardedAd, adValue: AdValue) {
        // valueMicros is divided by a Double so the result is fractional, for example 1_250_000
        // micros gives 1.25 in the reported currencyCode.
        val info = AdRevenueInfo(
            name, ad.adUnitId,
            adValue.valueMicros / 1_000_000.toDouble(), adValue.precisionType.toString(), adValue.currencyCode
        )
        vad.reportRevenue(info)
    }
}
