// Stand-in for the Google Mobile Ads SDK's core types: MobileAds, AdRequest, AdValue, AdError,
// LoadAdError, load/full-screen callbacks and listeners, and the shared work of the full-screen
// ads: a load answers on the main thread (a blank unit id fails like an invalid request), and a
// show runs shown, impression, paid (no revenue: zero micros), reward, then dismissed, each ad
// showing once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal val adsMainHandler by lazy { Handler(Looper.getMainLooper()) }

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        adsMainHandler.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

open class AdError(val code: Int, val message: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}

    open fun onAdImpression() {}

    open fun onAdShowedFullScreenContent() {}
}

/** What the interstitial, rewarded and app-open ads share. */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    @Volatile
    var fullScreenContentCallback: FullScreenContentCallback? = null

    @Volatile
    protected var paidListener: OnPaidEventListener? = null

    private var shown = false

    protected fun present(reward: (() -> Unit)?) {
        adsMainHandler.post {
            val callback = fullScreenContentCallback
            if (shown) {
                callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown."))
                return@post
            }
            shown = true
            callback?.onAdShowedFullScreenContent()
            callback?.onAdImpression()
            paidListener?.onPaidEvent(AdValue(0, "USD", 0))
            reward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }

    internal companion object {
        fun <T> load(adUnitId: String, callback: AdLoadCallback<T>, create: () -> T) {
            adsMainHandler.post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID."))
                } else {
                    callback.onAdLoaded(create())
                }
            }
        }
    }
}
