// Stand-in for AppLovin MAX's MaxInterstitialAd and MaxRewardedAd. A load is ready on the main
// thread (served by AppLovin itself, no revenue); a show runs displayed, revenue paid, the reward
// for rewarded ads, then hidden, and uses the loaded ad up. Test hooks: failNextLoad makes the next
// load fail with no fill, clickNextShow has the user click the next show, and (rewarded)
// closeNextBeforeReward has the user close the next show before the reward.
package com.applovin.mediation.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

abstract class MaxFullscreenAd internal constructor(val adUnitId: String) {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    protected var adListener: MaxAdListener? = null

    @Volatile
    private var revenueListener: MaxAdRevenueListener? = null

    @Volatile
    private var loaded: MaxAd? = null

    @Volatile
    var failNextLoad = false

    @Volatile
    var clickNextShow = false

    val isReady: Boolean get() = loaded != null

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        main.post {
            if (failNextLoad) {
                failNextLoad = false
                adListener?.onAdLoadFailed(adUnitId, MaxError(204, "No Fill"))
                return@post
            }
            val ad = MaxAd(adUnitId, "AppLovin", adUnitId, 0.0, "exact")
            loaded = ad
            adListener?.onAdLoaded(ad)
        }
    }

    fun showAd(placement: String?, customData: String?) {
        main.post {
            val ad = loaded
            if (ad == null) {
                adListener?.onAdDisplayFailed(null, MaxError(-24, "Attempting to show ad before it is ready"))
                return@post
            }
            loaded = null
            adListener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            if (clickNextShow) {
                clickNextShow = false
                adListener?.onAdClicked(ad)
            }
            onShown(ad)
            adListener?.onAdHidden(ad)
        }
    }

    protected open fun onShown(ad: MaxAd) {}
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId) {
    fun setListener(listener: MaxAdListener?) {
        adListener = listener
    }
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId) {
    @Volatile
    var closeNextBeforeReward = false

    fun setListener(listener: MaxRewardedAdListener?) {
        adListener = listener
    }

    override fun onShown(ad: MaxAd) {
        if (closeNextBeforeReward) {
            closeNextBeforeReward = false
            return
        }
        (adListener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward("", 0))
    }

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context) = synchronized(instances) {
            instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
        }
    }
}
