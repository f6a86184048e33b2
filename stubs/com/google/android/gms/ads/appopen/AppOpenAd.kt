// Stand-in for the Google Mobile Ads SDK's AppOpenAd and its load callback (see FullScreenAd in
// the ads package for the load and show behaviour).
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnPaidEventListener

class AppOpenAd private constructor(adUnitId: String, val orientation: Int) : FullScreenAd(adUnitId) {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    fun show(activity: Activity) = present(null)

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1
        const val APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) =
            load(adUnitId, callback) { AppOpenAd(adUnitId, orientation) }
    }
}
