/*
 * Resolves a TextKey's string resource by name, returning the enum constant's name when the lookup
 * gives null.
 */
package com.zalletia.sdk.business

import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.helper.ResourceHelper

fun getLocalizedText(text: TextKey): String {
    return ResourceHelper.getStringByName(ActivityHolder.applicationContext!!, text.resId) ?: text.name
}
