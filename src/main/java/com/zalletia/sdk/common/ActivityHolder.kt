package com.zalletia.sdk.common

import android.app.Activity
import android.content.Context

/**
 * The host's current activity and its application context. The context outlives the activity: it
 * stays set when the activity is cleared.
 */
object ActivityHolder {
    @Volatile
    var activity: Activity? = null
        set(value) {
            field = value
            if (value != null) {
                applicationContext = value.applicationContext
            }
        }

    @Volatile
    var applicationContext: Context? = null
        private set
}
