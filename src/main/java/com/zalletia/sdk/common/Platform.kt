package com.zalletia.sdk.common

import com.zalletia.sdk.common.storage.LocalStorage
import java.util.Locale
import java.util.UUID

/** The device and system that the SDK runs on. */
object Platform {
    const val osName = "android"

    /** A random id made on first use and kept in the SDK's storage. */
    @Synchronized
    fun deviceId(): String {
        val storage = LocalStorage.getInstance()!!
        return storage.get("device_id") ?: UUID.randomUUID().toString().also { storage.put("device_id", it) }
    }

    fun language(): String = Locale.getDefault().language
}
