package com.zalletia.sdk.common.util

import android.util.Base64

object CryptoUtil {
    /** The SDK's keyed form: [data] is URL-safe Base64 of bytes XORed with the UTF-8 bytes of [key] (cycled). */
    fun decrypt(data: String, key: String): ByteArray {
        val keyBytes = key.toByteArray()
        val bytes = Base64.decode(data, Base64.URL_SAFE or Base64.NO_WRAP)
        if (keyBytes.isEmpty()) {
            return bytes
        }
        return ByteArray(bytes.size) { (bytes[it].toInt() xor keyBytes[it % keyBytes.size].toInt()).toByte() }
    }
}
