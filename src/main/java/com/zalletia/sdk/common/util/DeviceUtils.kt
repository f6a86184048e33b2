package com.zalletia.sdk.common.util

import android.os.Build
import android.util.Base64
import java.security.MessageDigest

object DeviceUtils {
    /** The protocol encoding that the SDK and its server share: Base64 of the UTF-8 text. */
    fun encodeData(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** The reverse of [encodeData]; null when [text] does not decode. */
    fun decode(text: String): String? = try {
        Base64.decode(text, Base64.NO_WRAP).decodeToString()
    } catch (e: IllegalArgumentException) {
        null
    }

    /** SHA-256 of the UTF-8 text, in lowercase hex. */
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") ||
        Build.MODEL.contains("Android SDK built for") ||
        Build.HARDWARE == "goldfish" ||
        Build.HARDWARE == "ranchu" ||
        Build.PRODUCT.startsWith("sdk")
}
