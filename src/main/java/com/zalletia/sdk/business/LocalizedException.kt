/*
 * Exception carrying a TextKey; the message defaults to that key's name.
 */
package com.zalletia.sdk.business

class LocalizedException(
    val langText: TextKey,
    msg: String = langText.name,
    cause: Throwable? = null
) : Exception(msg, cause)
