// Stand-in for the Google Mobile Ads SDK's RewardedAd, its load callback and RewardItem (see
// FullScreenAd in the ads package for the load and show behaviour; the reward is granted before
// the ad is dismissed).
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener

/** The SDK's default reward (no amount or type configured for the unit). */
class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        present { listener.onUserEarnedReward(RewardItem(0, "")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            load(adUnitId, callback) { RewardedAd(adUnitId) }
    }
}
