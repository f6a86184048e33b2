/*
 * Supplies LoginType.Facebook with a token through a single callback. The host must pass its
 * activity results to onActivityResult, because the login callback is registered on the shared
 * callback manager and only completes when that manager sees the screen's result.
 */
package com.zalletia.sdk.business.login

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.zalletia.sdk.business.LocalizedException
import com.zalletia.sdk.business.OnActivityResultData
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.executor.TaskExecutor

/** Facebook login; the host's activity results go to Facebook's callback manager. */
object FbUtil {
    private val callbackManager = CallbackManager.Factory.create()

    /** fn gets the current access token, or the one the login screen gives, or null and why. */
    fun login(fn: (AccessToken?, Throwable?) -> Unit) {
        // An existing token skips the login screen and the callback registration entirely.
        AccessToken.getCurrentAccessToken()?.let { return fn(it, null) }
        val activity = ActivityHolder.activity ?: return fn(null, Exception("fb login no activity"))
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = fn(result.accessToken, null)

            override fun onCancel() = fn(null, LocalizedException(TextKey.LoginCancel))

            override fun onError(error: FacebookException) = fn(null, error)
        })
        // The screen must be started on the UI thread; its result comes back through
        // onActivityResult to the callback registered above.
        TaskExecutor.runOnUi { LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile")) }
    }

    fun onActivityResult(data: OnActivityResultData) {
        callbackManager.onActivityResult(data.requestCode, data.resultCode, data.data)
    }
}
