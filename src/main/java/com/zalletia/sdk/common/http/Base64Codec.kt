package com.zalletia.sdk.common.http

import android.util.Base64

/** URL-safe Base64 of UTF-8 text, on one line, for query parameters and URIs. */
object Base64Codec {
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP

    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(), FLAGS)

    /** Null when [text] does not decode. */
    fun decode(text: String): String? = try {
        Base64.decode(text, FLAGS).decodeToString()
    } catch (e: IllegalArgumentException) {
        null
    }
}
