package com.zalletia.sdk

import com.zalletia.sdk.common.util.JsonParser
import com.zalletia.sdk.common.util.JsonUtil

/** The game's init options: its version and whether login data carries the country and region. */
class Zalletia_InitOptions(val appv: String, val useRegion: Boolean = false) {
    companion object {
        /** From {"appv": "1.0", "useRegion": true}; null when [json] is not a JSON object. */
        fun parse(json: String): Zalletia_InitOptions? {
            val obj = JsonParser.parse(json) ?: return null
            return Zalletia_InitOptions(JsonUtil.getString(obj, "appv") ?: "", JsonUtil.getBoolean(obj, "useRegion") ?: false)
        }
    }
}
