package com.zalletia.sdk.business.login

import android.app.Activity
import android.content.Intent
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
import java.util.concurrent.ConcurrentHashMap

/**
 * Facebook login, and the host's activity results for the sign-in screens: Facebook's go to its
 * callback manager, the others to whoever started the screen with that request code.
 */
object FbUtil {
    private val callbackManager = CallbackManager.Factory.create()
    private val waiting = ConcurrentHashMap<Int, (Intent?) -> Unit>()

    /** Shows a sign-in screen; fn gets the result's data, null when the user backed out. False without an activity. */
    fun startForResult(intent: Intent, requestCode: Int, fn: (Intent?) -> Unit): Boolean {
        val activity = ActivityHolder.activity ?: return false
        waiting[requestCode] = fn
        activity.startActivityForResult(intent, requestCode)
        return true
    }

    /** fn gets the current access token, or the one the login screen gives, or null and why. */
    fun login(fn: (AccessToken?, Throwable?) -> Unit) {
        AccessToken.getCurrentAccessToken()?.let { return fn(it, null) }
        val activity = ActivityHolder.activity ?: return fn(null, Exception("fb login no activity"))
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = fn(result.accessToken, null)

            override fun onCancel() = fn(null, LocalizedException(TextKey.LoginCancel))

            override fun onError(error: FacebookException) = fn(null, error)
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
    }

    fun onActivityResult(data: OnActivityResultData) {
        if (!callbackManager.onActivityResult(data.requestCode, data.resultCode, data.data)) {
            waiting.remove(data.requestCode)?.invoke(data.data.takeIf { data.resultCode == Activity.RESULT_OK })
        }
    }
}
