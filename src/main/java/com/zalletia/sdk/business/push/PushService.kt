package com.zalletia.sdk.business.push

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.common.storage.LocalStorage

/**
 * The game's event log on the server: init reports the SDK's start there, with the app's first open
 * time.
 */
class PushService private constructor() {

    fun init() {
        val firstOpen = LocalStorage.getInstance()!!.get(StorageKeys.fopenTimeKey)
        AppContext.eventReporter().sendToPath(
            EventTracker.START_PATH,
            mapOf("event" to "start", "data" to mapOf("fopen" to firstOpen))
        )
    }

    companion object {
        private val instance = PushService()

        fun getInstance(): PushService = instance
    }
}
