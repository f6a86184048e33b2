// Stand-in for the Facebook SDK's core (AccessToken, CallbackManager, FacebookCallback,
// FacebookException): the current access token is kept in memory until logout, and the callback
// manager hands each activity result to the callback registered for its request code.
package com.facebook

import android.content.Intent

class AccessToken(val token: String, val userId: String) {
    companion object {
        @Volatile
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        internal fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}

class FacebookException(message: String) : RuntimeException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)

    fun onCancel()

    fun onError(error: FacebookException)
}

class CallbackManager private constructor() {
    private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    /** Used by the login stand-in, as the real SDK's modules register themselves. */
    internal fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    /** True when a callback took the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }
}
