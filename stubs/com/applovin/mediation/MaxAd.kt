// Stand-in for AppLovin MAX's ad types and listeners (MaxAd, MaxError, MaxReward, MaxAdListener,
// MaxAdRevenueListener, MaxRewardedAdListener).
package com.applovin.mediation

/**
 * Here a final class with an internal constructor, unlike AppLovin MAX, where MaxAd is an
 * interface.
 */
class MaxAd internal constructor(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val revenue: Double,
    val revenuePrecision: String
)

class MaxError internal constructor(val code: Int, val message: String)

class MaxReward internal constructor(val label: String, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd?)

    fun onAdLoadFailed(adUnitId: String?, error: MaxError?)

    fun onAdDisplayed(ad: MaxAd?)

    fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?)

    fun onAdClicked(ad: MaxAd?)

    fun onAdHidden(ad: MaxAd?)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd?, reward: MaxReward?)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd?)
}
