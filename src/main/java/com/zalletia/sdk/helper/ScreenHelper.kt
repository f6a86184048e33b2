package com.zalletia.sdk.helper

import android.content.res.Configuration
import com.zalletia.sdk.common.ActivityHolder

object ScreenHelper {
    /** Whether the current activity is shown in landscape. */
    fun isLandscape(): Boolean =
        ActivityHolder.activity!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
