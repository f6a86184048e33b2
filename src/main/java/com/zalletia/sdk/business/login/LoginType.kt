package com.zalletia.sdk.business.login

import com.facebook.login.LoginManager
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.GoogleAuthProvider

/**
 * A platform sign-in that the game can configure or ask for by [id]. Its credential signs in a Firebase
 * Auth user, which lists it among its providers by [providerId].
 */
enum class LoginType(val id: String, val providerId: String) {
    Google("gp", "google.com") {
        override fun signIn(fn: (AuthCredential?, Throwable?) -> Unit) {
            val client = GoogleLogin.getClient(false) ?: return fn(null, Exception("gp getClient fail"))
            GoogleLogin().signIn(client) { task, throwable ->
                if (task != null && task.isSuccessful) {
                    fn(GoogleAuthProvider.getCredential(task.result.idToken, null), null)
                } else {
                    fn(null, throwable ?: task?.exception)
                }
            }
        }

        override fun signOut() {
            GoogleLogin.getClient(false)?.signOut()
        }
    },
    Facebook("fb", "facebook.com") {
        override fun signIn(fn: (AuthCredential?, Throwable?) -> Unit) {
            FbUtil.login { token, throwable ->
                fn(token?.let { FacebookAuthProvider.getCredential(it.token) }, throwable)
            }
        }

        override fun signOut() {
            LoginManager.getInstance().logOut()
        }
    };

    /** Signs in on the platform; fn gets the credential, or null and why. */
    abstract fun signIn(fn: (AuthCredential?, Throwable?) -> Unit)

    abstract fun signOut()

    companion object {
        /** The type of that id, or null when the SDK has no such sign-in. */
        fun parse(id: String): LoginType? = entries.firstOrNull { it.id == id }
    }
}
