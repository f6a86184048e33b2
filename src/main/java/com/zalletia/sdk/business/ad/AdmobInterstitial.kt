/*
 * Loads and shows Google Mobile Ads interstitials for a BaseVideoAd, and reports every outcome
 * through vad.dispatchEvent rather than through return values. load fetches an ad and passes it on
 * with VideoPlatformLoad. show later reads vad.cachedValue as that ad, sets the full-screen
 * callbacks and displays it. The paid-event listener is attached at load time, so revenue is
 * reported whenever the ad is shown.
 */
package com.zalletia.sdk.business.ad

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder
import io.github.aakira.napier.Napier

class AdmobInterstitial : AdPlatform {
    override val isRequired = false
    override val name = AdmobHelper.PLATFORM_NAME
    override fun isAvailable() = true
    /**
     * Captured when the object is built, so this instance does not see later changes to the
     * configured interstitial id.
     */
    override val unionId: String = AppContext.adUnitConfig.interstitialId

    override fun load(vad: BaseVideoAd) {
        val id: String
        // Reads AppContext.admobEnabled on every call instead of the value AdmobHelper caches on
        // first use, so the two can disagree if the flag changes.
        if (AppContext.admobEnabled) {
            id = if (unionId.isEmpty()) {
                vad.dispatchEvent(
                    AdEventType.VideoPlatformLoadError,
                    Exception("unionId empty")
                )
                // Returns after the error event, so no request is made with an empty id.
                return
            }else {
                unionId
            }
        } else {
            // Falls back to Google's sample interstitial unit
            id = "ca-app-pub-3940256099942544/1033173712"
            Napier.w(tag = "PlatformAdmobInter") { "admob enable = false" }
        }
        val ar = AdRequest.Builder().build()
        // Needs a live activity; a null activity throws NullPointerException before any
        // callback runs.
        InterstitialAd.load(
            ActivityHolder.activity!!,
            id,
            ar,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Revenue arrives in micros, so dividing by 1E6 turns 2,500,000 into 2.5 in
                    // the reported currency.
                    ad.onPaidEventListener = OnPaidEventListener {
                        val name = ad.adUnitId
                        vad.reportRevenue(
                            AdRevenueInfo(
                                AdmobHelper.PLATFORM_NAME,
                                name,
                                it.valueMicros / 1E6,
                                it.precisionType.toString(),
                                it.currencyCode
                            )
                        )
                    }
                    vad.dispatchEvent(AdEventType.VideoPlatformLoad, ad)
                }

                // The error code and message are folded into the exception text, which is the only
                // detail passed on.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    vad.dispatchEvent(
                        AdEventType.VideoPlatformLoadError,
                        Exception("code:${error.code}, msg:${error.message}")
                    )
                }
            }
        )
    }

    override fun show(vad: BaseVideoAd) {
        // Requires that cachedValue holds the InterstitialAd from a successful load; any other
        // value makes this cast throw.
        val ad = vad.cachedValue as InterstitialAd
        // The callback is set before show, so the show, click, dismiss and failure events are all
        // captured.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                vad.reportClick(AdRevenueInfo(AdmobHelper.PLATFORM_NAME, ad.adUnitId))
            }

            override fun onAdDismissedFullScreenContent() {
                with(vad) {
                    dispatchEvent(AdEventType.VideoPlatformClose, null)
                }
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                with(vad) {
                    val msg = "code: ${error.code}, msg:${error.message}"
                    dispatchEvent(AdEventType.VideoPlatformShowError, Exception(msg))
                }
            }

            override fun onAdShowedFullScreenContent() {
                with(vad) {
                    dispatchEvent(
                        AdEventType.VideoPlatformShow,
                        AdRevenueInfo(AdmobHelper.PLATFORM_NAME, ad.adUnitId)
                    )
                }
            }
        }
        ad.show(ActivityHolder.activity!!)
    }
}
