// Stand-in for the Google Mobile Ads SDK's InterstitialAd and its load callback (see FullScreenAd
// in the ads package for the load and show behaviour).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnPaidEventListener

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    var onPaidEventListener: OnPaidEventListener?
        get() = paidListener
        set(value) {
            paidListener = value
        }

    fun show(activity: Activity) = present(null)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            load(adUnitId, callback) { InterstitialAd(adUnitId) }
    }
}
