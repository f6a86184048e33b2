// Stand-in for Google Mobile Ads' banner: AdView shows a plain coloured strip of its AdSize's height once
// loadAd is called; AdSize's anchored adaptive size is 50dp high on phones and 90dp from 600dp wide.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class AdSize private constructor(val widthDp: Int, val heightDp: Int) {
    fun getHeightInPixels(context: Context): Int = (heightDp * context.resources.displayMetrics.density).toInt()

    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, widthDp: Int): AdSize =
            AdSize(widthDp, if (widthDp >= 600) 90 else 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.rgb(255, 193, 7))
        minimumHeight = adSize?.getHeightInPixels(context) ?: 0
    }

    fun destroy() {
        removeAllViews()
    }
}
