package com.zalletia.sdk.business.init

import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.common.storage.LocalStorage

/** What runs once when the host's first activity is created. */
internal object StartupTasks {

    fun execute() {
        val storage = LocalStorage.getInstance()!!
        // The app's first open is stamped once and kept for good.
        if (!storage.contains(StorageKeys.fopenTimeKey)) {
            storage.put(StorageKeys.fopenTimeKey, System.currentTimeMillis().toString())
        }
    }
}
