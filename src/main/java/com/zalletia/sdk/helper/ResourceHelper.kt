package com.zalletia.sdk.helper

import android.content.Context

/** Looks up the SDK's resources by name in the host's package. */
object ResourceHelper {
    /** Null when there is no string of that name. */
    fun getStringByName(context: Context, name: String): String? {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    fun getLayoutId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "layout", context.packageName)

    fun getViewId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "id", context.packageName)

    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
