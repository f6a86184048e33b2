/*
 * Adapts AppLovin MAX fullscreen ad callbacks into events on the BaseVideoAd that started each
 * request. Two shared atomic slots hold the ad waiting for a load result and the ad currently
 * being shown. Load callbacks take and clear the load slot, so each pending load gets one answer.
 * Show callbacks read the show slot for display, revenue and click, and clear it on display
 * failure or hide.
 */
package com.zalletia.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef

/**
 * Both slots are owned by the platform class that builds this listener; that class fills them
 * before calling load or show.
 */
open class MaxFullscreenAdListener(
    private val vadLoad: AtomicRef<BaseVideoAd?>,
    private val vadShow: AtomicRef<BaseVideoAd?>
) : MaxAdListener, MaxAdRevenueListener {

    override fun onAdLoaded(ad: MaxAd?) {
        Napier.d { "PlatformMaxInterListener onAdLoaded" }
        // getAndSet(null) hands the result to the waiting ad and empties the slot at once, so a
        // second callback finds null and dispatches nothing.
        vadLoad.getAndSet(null)?.dispatchEvent(AdEventType.VideoPlatformLoad, true)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        Napier.d { "PlatformMaxInterListener onAdLoaded" }
        vadLoad.getAndSet(null)?.dispatchEvent(
            AdEventType.VideoPlatformLoadError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }


    /**
     * Revenue reads the show slot without clearing it, because the shown ad is still on screen and
     * later clicks or the hide must still reach it.
     */
    override fun onAdRevenuePaid(ad: MaxAd?) {
        val (platform, adId) = PlatformMax.getAdInfo(ad)
        vadShow.value?.reportRevenue(
            AdRevenueInfo(
                platform, adId, ad?.revenue, ad?.revenuePrecision
            )
        )
    }


    override fun onAdDisplayed(ad: MaxAd?) {
        Napier.d { "PlatformMaxInterListener onAdDisplayed" }
        val (adPlatform, adId) = PlatformMax.getAdInfo(ad)
        vadShow.value?.dispatchEvent(
            AdEventType.VideoPlatformShow, AdRevenueInfo(adPlatform, adId)
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        Napier.d { "PlatformMaxInterListener onAdDisplayFailed" }
        // A failed display ends the show, so the slot is cleared just like on hide.
        vadShow.getAndSet(null)?.dispatchEvent(
            AdEventType.VideoPlatformShowError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    override fun onAdClicked(ad: MaxAd?) {
        Napier.d { "PlatformMaxInterListener onAdClicked" }
        val (platform, adId) = PlatformMax.getAdInfo(ad)
        vadShow.value?.reportClick(AdRevenueInfo(platform, adId))
    }

    override fun onAdHidden(ad: MaxAd?) {
        Napier.d { "PlatformMaxInterListener onAdHidden" }
        // Closing clears vadShow, so events after the hide go nowhere.
        vadShow.getAndSet(null)?.dispatchEvent(AdEventType.VideoPlatformClose, null)
    }

}
