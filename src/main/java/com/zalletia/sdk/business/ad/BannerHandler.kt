/*
 * Adds an adaptive AdMob banner to the current activity on BannerInit and toggles its visibility
 * on BannerShow, both only after Init. The two handlers share the single view field, and all view
 * work runs on the UI thread.
 */
package com.zalletia.sdk.business.ad

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.zalletia.sdk.Zalletia_BannerOptions
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.executor.TaskExecutor

/**
 * The banner: init puts an adaptive AdMob banner of the configured unit at the top or bottom of
 * the current activity and loads it, hidden; show shows it while some placement is named and
 * hides it for an empty list. Event ids are [eventBase] plus the AdEventType ordinals.
 */
class BannerHandler(private val eventBase: Int) : EventHandler {
    /**
     * The one banner in the layout: null until an init finds an activity, and replaced by each
     * later init.
     */
    private var view: AdView? = null

    override fun createEventHandlers(): List<Event<*, *>> = listOf(
        SimpleEvent(eventBase + AdEventType.BannerInit.ordinal, ::onInit).after(EventType.Init.ordinal),
        SimpleEvent(eventBase + AdEventType.BannerShow.ordinal, ::onShow).after(EventType.Init.ordinal),
    )

    private fun onInit(event: Int, options: Zalletia_BannerOptions, context: EventHandlerContext) {
        TaskExecutor.runOnUi {
            // With no activity the init does nothing, and any earlier banner stays.
            val activity = ActivityHolder.activity ?: return@runOnUi
            // A re-init first removes and destroys the old banner, so the layout never holds two.
            view?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                it.destroy()
            }
            val banner = AdView(activity)
            banner.adUnitId = AppContext.adUnitConfig.bannerUnionId
            banner.setAdSize(adSize(activity))
            // Starts hidden, so a finished load does not show it until a show names a placement.
            banner.visibility = View.GONE
            // Any position other than exactly "top" puts the banner at the bottom.
            val gravity = if (options.position == "top") Gravity.TOP else Gravity.BOTTOM
            activity.addContentView(
                banner,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    gravity or Gravity.CENTER_HORIZONTAL
                )
            )
            banner.loadAd(AdRequest.Builder().build())
            view = banner
        }
    }

    private fun onShow(event: Int, names: List<String>, context: EventHandlerContext) {
        TaskExecutor.runOnUi {
            // Before an init the view is null, so the show changes nothing and is not kept for
            // later.
            view?.visibility = if (names.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** The banner's height in pixels on this screen. */
    fun fitHeightPx(): Int {
        // Throws if the application context is not set yet.
        val context = ActivityHolder.applicationContext!!
        return adSize(context).getHeightInPixels(context)
    }

    private fun adSize(context: Context): AdSize {
        val metrics = context.resources.displayMetrics
        // Pixels to dp, truncated: for example, 1080 px at density 2.625 is 411.4, giving 411 dp.
        val widthDp = (metrics.widthPixels / metrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp)
    }
}
