package com.zalletia.sdk.business.init

import org.json.JSONObject

/**
 * Where the install came from, from AppsFlyer's conversion data (media_source, campaign, af_sub1,
 * af_sub2). An invite puts "<social type>+<params>" in af_sub1, so its channel is the social type.
 */
class AfConversionData(
    val source: String,
    val campaign: String,
    val rawParams: String,
    val extra: String
) {
    val channel: String
        get() = rawParams.substringBefore('+')

    /** 0 when the install did not come from a social invite. */
    fun socialType(): Int = channel.toIntOrNull() ?: 0

    /** The stored form, which [parse] reads back. */
    override fun toString(): String = JSONObject()
        .put(KEY_SOURCE, source)
        .put(KEY_CAMPAIGN, campaign)
        .put(KEY_RAW_PARAMS, rawParams)
        .put(KEY_EXTRA, extra)
        .toString()

    companion object {
        private const val KEY_SOURCE = "media_source"
        private const val KEY_CAMPAIGN = "campaign"
        private const val KEY_RAW_PARAMS = "af_sub1"
        private const val KEY_EXTRA = "af_sub2"

        /** Reads what [toString] wrote; null when [text] is not that. */
        fun parse(text: String): AfConversionData? = try {
            val json = JSONObject(text)
            AfConversionData(
                json.getString(KEY_SOURCE),
                json.getString(KEY_CAMPAIGN),
                json.getString(KEY_RAW_PARAMS),
                json.getString(KEY_EXTRA)
            )
        } catch (t: Throwable) {
            null
        }
    }
}
