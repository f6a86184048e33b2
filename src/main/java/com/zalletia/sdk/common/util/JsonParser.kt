package com.zalletia.sdk.common.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object JsonParser {
    /** The JSON object in [text]; null when it is not one. */
    fun parse(text: String): JsonObject? = try {
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }
}
