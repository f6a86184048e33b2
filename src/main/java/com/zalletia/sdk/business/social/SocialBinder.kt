/*
 * Binds the install's campaign attribution to the user, guarded by a stored flag. When the flag is
 * set, repeat calls return at once. Otherwise the conversion fields and the device id are encoded
 * and posted, and the flag is set only after a success. Each outcome goes to the common-package
 * EventDispatcher with the caller's event code.
 */
package com.zalletia.sdk.business.social

import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.getStorage
import com.zalletia.sdk.business.init.AfConversionData
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.storage.LocalStorage
import com.zalletia.sdk.common.util.DeviceUtils

/**
 * Social account binding.
 * Notifies results through EventDispatcher.
 */
internal class SocialBinder {

    /**
     * Bind social account using the conversion data.
     * Notifies through EventDispatcher.
     */
    fun bindSocial(conv: AfConversionData, event: Int) {
        // The !! throws if storage has no instance yet.
        val shared = LocalStorage.getInstance()!!
        if (shared.getBoolean(STORAGE_KEY_SUCCESS)) {
            // The third argument, true, marks an earlier stored success, and no request is made.
            EventDispatcher.dispatch(event, true, true)
            return
        }

        val appConfig = AppContext.getCachedAppConfig()
        // For example, campaign c, channel ch, source s and device d are encoded as "c,ch,s,d".
        val encodedData = DeviceUtils.encodeData(
            "${conv.campaign},${conv.channel},${conv.source},${appConfig.deviceId}"
        )

        ApiClient.request(
            HttpRequest("POST", AppContext.sdkUrl("/sdk/user/bind")),
            mapOf(
                "data" to encodedData,
                "type" to 2
            ),
            4
        ) { error, _, _ ->
            if (error == null) {
                // The flag is written before dispatch. An error leaves it unset, so a later call
                // retries the request.
                LocalStorage.getStorage().putBoolean(STORAGE_KEY_SUCCESS, true)
                EventDispatcher.dispatch(event, true)
            } else {
                EventDispatcher.dispatch(event, false)
            }
        }
    }

    companion object {
        private const val STORAGE_KEY_SUCCESS = "social_bound"
    }
}
