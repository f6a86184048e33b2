package com.zalletia.sdk

import com.zalletia.sdk.common.util.JsonParser
import com.zalletia.sdk.common.util.JsonUtil

/** Where the banner goes: "top", or the bottom for anything else. */
class Zalletia_BannerOptions(val position: String?) {
    companion object {
        /** From {"position": "top"}; null when [json] is not a JSON object. */
        fun parse(json: String): Zalletia_BannerOptions? {
            val obj = JsonParser.parse(json) ?: return null
            return Zalletia_BannerOptions(JsonUtil.getString(obj, "position"))
        }
    }
}
