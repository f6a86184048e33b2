/*
 * Loads and shows app-open ads through Google Mobile Ads and turns its callbacks into events on
 * the BaseVideoAd. load resolves the unit id and passes an AdLoadCallback. That callback
 * dispatches VideoPlatformLoad with the loaded AppOpenAd, or VideoPlatformLoadError. It also
 * attaches a paid-event listener that reports revenue. show expects that ad in cachedValue,
 * installs a FullScreenCallback and shows it on the held activity. The FullScreenCallback then
 * dispatches the show, show-error and close events.
 */
package com.zalletia.sdk.business.ad

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.helper.ScreenHelper
import io.github.aakira.napier.Napier

class AdmobPlatform : AdPlatform {

    override val name: String = "admob"

    /**
     * Read from configuration on every access, so a changed adUnitConfig applies at the next load.
     */
    override val unionId: String
        get() = AppContext.adUnitConfig.appOpenUnionId

    override fun isAvailable() = true


    override fun load(vad: BaseVideoAd) {

        // With admob enabled, an empty configured unit id fails the load with a dispatched error
        // and no request is made. With it disabled, a fixed unit id is requested instead and a
        // warning is logged.
        val unionId = if (AppContext.admobEnabled) {
            if (unionId.isEmpty()) {
                vad.dispatchEvent(
                    AdEventType.VideoPlatformLoadError,
                    Exception("unionId empty")
                )
                return
            }
            unionId
        } else {
            Napier.w(tag = "AppOpenManagerPlatform") { "admob enable = false" }
            "ca-app-pub-3940256099942544/3419835294"
        }

        // The callback gets the resolved unitId, so revenue is reported against the id that was
        // actually requested; load needs a current activity, since a null one throws.
        val callback = AdLoadCallback(vad, this, unionId)
        // Request an ad.
        AppOpenAd.load(
            ActivityHolder.activity!!,
            unionId, AdRequest.Builder().build(),
            if (ScreenHelper.isLandscape()) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            callback
        )
    }

    override fun show(vad: BaseVideoAd) {
        // The cast throws if cachedValue is not an AppOpenAd. The content callback is set before
        // show so that the dismiss, failure and display events reach the BaseVideoAd.
        val appOpenAd = vad.cachedValue as AppOpenAd
        appOpenAd.fullScreenContentCallback = FullScreenCallback(vad, this)
        appOpenAd.show(ActivityHolder.activity!!)
    }

    class AdLoadCallback(
        private val vad: BaseVideoAd,
        private val platform: AdmobPlatform,
        private val unionId: String
    ) :
        AppOpenAd.AppOpenAdLoadCallback() {

        override fun onAdLoaded(ad: AppOpenAd) {
            // The listener is attached before the load event is dispatched, so it is in place
            // before the ad can be shown and earn revenue.
            ad.setOnPaidEventListener {
                onPaidEvent(vad, platform, unionId, it)
            }
            vad.dispatchEvent(AdEventType.VideoPlatformLoad, ad)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // The load error code and message are folded into one exception text, for example
            // "code:3, msg:No fill".
            vad.dispatchEvent(
                AdEventType.VideoPlatformLoadError,
                Exception("code:${loadAdError.code}, msg:${loadAdError.message}")
            )
        }

        private fun onPaidEvent(
            vad: BaseVideoAd,
            platform: AdmobPlatform,
            unionId: String,
            value: AdValue
        ) {
            // Converts micros to whole units, e.g. 2,500,000 micros gives 2.5.
            val valueUSD = value.valueMicros / 1000000.0
            val precisionType = value.precisionType.toString()
            val currencyCode = value.currencyCode
            vad.reportRevenue(
                AdRevenueInfo(
                    platform.name, unionId, valueUSD,
                    precisionType, currencyCode
                )
            )
        }
    }

    class FullScreenCallback(val vad: BaseVideoAd, val platform: AdmobPlatform) :
        FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            vad.dispatchEvent(AdEventType.VideoPlatformClose, null)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            vad.dispatchEvent(
                AdEventType.VideoPlatformShowError,
                Exception("code: ${adError.code}, msg:${adError.message}")
            )
        }

        override fun onAdShowedFullScreenContent() {
            // The show event carries the platform name with an empty unit id.
            vad.dispatchEvent(
                AdEventType.VideoPlatformShow,
                AdRevenueInfo(platform.name, "")
            )
        }
    }
}
