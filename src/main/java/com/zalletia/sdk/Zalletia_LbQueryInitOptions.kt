package com.zalletia.sdk

import com.zalletia.sdk.common.util.JsonParser
import kotlinx.serialization.json.JsonObject

/** The game's leaderboard query options, as the JSON object it gave. */
class Zalletia_LbQueryInitOptions(val json: JsonObject) {
    companion object {
        /** Null when [json] is not a JSON object. */
        fun parse(json: String): Zalletia_LbQueryInitOptions? = JsonParser.parse(json)?.let(::Zalletia_LbQueryInitOptions)
    }
}
