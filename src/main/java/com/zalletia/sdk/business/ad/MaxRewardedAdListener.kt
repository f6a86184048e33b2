package com.zalletia.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import kotlinx.atomicfu.AtomicRef

/**
 * MaxFullscreenAdListener for a rewarded ad: the reward goes to the vad being shown.
 */
class MaxRewardedAdListener(
    vadLoad: AtomicRef<BaseVideoAd?>,
    private val rewardVad: AtomicRef<BaseVideoAd?>
) : MaxFullscreenAdListener(vadLoad, rewardVad), com.applovin.mediation.MaxRewardedAdListener {

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        rewardVad.value?.dispatchEvent(AdEventType.VideoPlatformReward, null)
    }
}
