// Stand-in for the IronSource SDK's listener interfaces (init, rewarded video with manual load,
// interstitial).
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

fun interface InitializationListener {
    fun onInitializationComplete()
}

interface RewardedVideoListener {
    fun onRewardedVideoAdOpened()

    fun onRewardedVideoAdClosed()

    fun onRewardedVideoAvailabilityChanged(isAvailable: Boolean)

    fun onRewardedVideoAdStarted()

    fun onRewardedVideoAdEnded()

    fun onRewardedVideoAdRewarded(placement: Placement?)

    fun onRewardedVideoAdShowFailed(error: IronSourceError?)

    fun onRewardedVideoAdClicked(placement: Placement?)
}

interface RewardedVideoManualListener : RewardedVideoListener {
    fun onRewardedVideoAdReady()

    fun onRewardedVideoAdLoadFailed(error: IronSourceError?)
}

interface InterstitialListener {
    fun onInterstitialAdReady()

    fun onInterstitialAdLoadFailed(error: IronSourceError?)

    fun onInterstitialAdOpened()

    fun onInterstitialAdClosed()

    fun onInterstitialAdShowSucceeded()

    fun onInterstitialAdShowFailed(error: IronSourceError?)

    fun onInterstitialAdClicked()
}
