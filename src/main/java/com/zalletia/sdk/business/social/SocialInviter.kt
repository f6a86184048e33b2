/*
 * Claims an invite reward for this device, guarded by a stored flag. When the flag is set, it
 * reports success at once. Otherwise it posts the encoded device id to the validInvite endpoint,
 * and on success it stores the flag before reporting.
 */
package com.zalletia.sdk.business.social

import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.getStorage
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.storage.LocalStorage
import com.zalletia.sdk.common.util.DeviceUtils

/**
 * Social invitation reward.
 */
internal class SocialInviter {

    /**
     * Claim referral reward.
     * Validates with backend, notifies through EventDispatcher.
     */
    fun claimInviteReward(event: Int) {
        val shared = LocalStorage.getInstance()!!
        // The third argument, true, marks a reward already claimed, and no request is made.
        if (shared.getBoolean(STORAGE_KEY_INVITED)) {
            EventDispatcher.dispatch(event, true, true)
            return
        }

        val request = HttpRequest("POST", AppContext.sdkUrl("/sdk/user/validInvite"))
        val appConfig = AppContext.getCachedAppConfig()
        val params = mapOf<String, Any?>(
            "data" to DeviceUtils.encodeData(appConfig.deviceId)
        )
        ApiClient.request(request, params, 4) { error, _, _ ->
            if (error == null) {
                // Only success sets the flag. An error leaves it clear, so the claim can be
                // retried.
                LocalStorage.getStorage().putBoolean(STORAGE_KEY_INVITED, true)
                EventDispatcher.dispatch(event, true)
            } else {
                EventDispatcher.dispatch(event, false)
            }
        }
    }

    companion object {
        private const val STORAGE_KEY_INVITED = "social_invite_rewarded"
    }
}
