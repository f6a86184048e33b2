// Stand-in for Facebook Login (LoginManager, LoginResult): the device has one Facebook user, with an
// id and an access token made once per process. Logging in starts the login screen for a result
// (request code 64206, as the real SDK's); a RESULT_OK answer makes that user's token the current
// one, any other answer is the user backing out. Logging out clears the current token.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import java.util.UUID
import kotlin.random.Random

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
        callbackManager.registerCallback(REQUEST_CODE) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                AccessToken.setCurrentAccessToken(deviceUser)
                this.callback?.onSuccess(LoginResult(deviceUser))
            } else {
                this.callback?.onCancel()
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(
            Intent("com.facebook.LOGIN").putExtra("permissions", permissions.toTypedArray()),
            REQUEST_CODE
        )
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private const val REQUEST_CODE = 64206
        private val instance = LoginManager()
        private val deviceUser = AccessToken(
            UUID.randomUUID().toString().replace("-", ""),
            (1..15).joinToString("", prefix = "1") { "${Random.nextInt(10)}" }
        )

        @JvmStatic
        fun getInstance() = instance
    }
}
