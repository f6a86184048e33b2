package com.zalletia.sdk.business

import com.zalletia.sdk.common.Platform

/**
 * The device info that goes with events and requests as "di"; its fields are the JSON keys.
 */
class AppConfig(
    val appId: String,
    val osVersion: String,
    val proguard: Boolean,
    val deviceModel: String
) {
    val deviceId: String = Platform.deviceId()

    @Volatile
    var deferredInfo: String? = null

    @Volatile
    var displayInfo: String? = null

    @Volatile
    private var afId: String? = null

    @Volatile
    private var firebaseId: String? = null

    @Volatile
    private var adId: String? = null

    @Volatile
    private var abId: String? = null

    fun setAppsFlyerId(id: String) {
        afId = id
    }

    fun setFirebaseInstanceId(id: String) {
        firebaseId = id
    }

    fun setAdvertisingId(id: String) {
        adId = id
    }

    fun setAbId(id: String) {
        abId = id
    }
}
