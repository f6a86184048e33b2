package com.zalletia.sdk.helper

import android.content.Context

object DisplayHelper {
    /** The screen size in pixels, as "<width>x<height>". */
    fun getDisplayInfo(context: Context): String {
        val metrics = context.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }
}
