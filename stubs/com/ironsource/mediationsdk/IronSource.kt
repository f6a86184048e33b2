// Stand-in for the IronSource mediation SDK's IronSource facade: global listeners, init reported
// on the main thread, and rewarded video and interstitial ads that load at once (ready callbacks
// on the main thread) and, when shown, run opened, impression data (no revenue), reward for
// rewarded video, then closed, using the loaded ad up.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener
import java.util.concurrent.CopyOnWriteArrayList

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val impressionListeners = CopyOnWriteArrayList<ImpressionDataListener>()

    @Volatile
    private var rewardedListener: RewardedVideoManualListener? = null

    @Volatile
    private var interstitialListener: InterstitialListener? = null

    @Volatile
    private var rewardedReady = false

    @Volatile
    private var interstitialReady = false

    @JvmStatic
    fun addImpressionDataListener(listener: ImpressionDataListener) {
        impressionListeners.add(listener)
    }

    @JvmStatic
    fun setManualLoadRewardedVideo(listener: RewardedVideoManualListener) {
        rewardedListener = listener
    }

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        interstitialListener = listener
    }

    @JvmStatic
    fun init(context: Context?, appKey: String, listener: InitializationListener?, vararg adUnits: AD_UNIT) {
        main.post { listener?.onInitializationComplete() }
    }

    /** Lifecycle hooks: the stand-in keeps no work tied to the activity, so they change nothing. */
    @JvmStatic
    fun onResume(activity: Activity) {}

    @JvmStatic
    fun onPause(activity: Activity) {}

    @JvmStatic
    fun isRewardedVideoAvailable() = rewardedReady

    @JvmStatic
    fun loadRewardedVideo() {
        main.post {
            rewardedReady = true
            rewardedListener?.onRewardedVideoAdReady()
            rewardedListener?.onRewardedVideoAvailabilityChanged(true)
        }
    }

    @JvmStatic
    fun showRewardedVideo(placementName: String?) {
        main.post {
            val listener = rewardedListener
            if (!rewardedReady) {
                listener?.onRewardedVideoAdShowFailed(IronSourceError(509, "Show Fail - No ads to show"))
                return@post
            }
            rewardedReady = false
            val placement = Placement(placementName ?: "DefaultRewardedVideo")
            listener?.onRewardedVideoAdOpened()
            listener?.onRewardedVideoAvailabilityChanged(false)
            listener?.onRewardedVideoAdStarted()
            impression("rewarded_video", placement)
            listener?.onRewardedVideoAdEnded()
            listener?.onRewardedVideoAdRewarded(placement)
            listener?.onRewardedVideoAdClosed()
        }
    }

    @JvmStatic
    fun isInterstitialReady() = interstitialReady

    @JvmStatic
    fun loadInterstitial() {
        main.post {
            interstitialReady = true
            interstitialListener?.onInterstitialAdReady()
        }
    }

    @JvmStatic
    fun showInterstitial() {
        main.post {
            val listener = interstitialListener
            if (!interstitialReady) {
                listener?.onInterstitialAdShowFailed(IronSourceError(509, "Show Fail - No ads to show"))
                return@post
            }
            interstitialReady = false
            listener?.onInterstitialAdOpened()
            listener?.onInterstitialAdShowSucceeded()
            impression("interstitial", Placement("DefaultInterstitial"))
            listener?.onInterstitialAdClosed()
        }
    }

    private fun impression(adUnit: String, placement: Placement) {
        // Revenue is always 0.0 and the precision and instance id are fixed, where IronSource
        // passes the network's values.
        val data = ImpressionData(adUnit, placement.placementName, 0.0, "", "0")
        impressionListeners.forEach { it.onImpressionSuccess(data) }
    }
}
