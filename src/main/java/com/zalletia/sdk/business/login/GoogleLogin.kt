package com.zalletia.sdk.business.login

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.zalletia.sdk.common.ActivityHolder

/** Google sign-in: silent when the account has signed in before, else through the sign-in screen. */
class GoogleLogin {

    /** fn gets the sign-in's task, or null and why when the screen cannot be shown. */
    fun signIn(client: GoogleSignInClient, fn: (Task<GoogleSignInAccount>?, Throwable?) -> Unit) {
        client.silentSignIn().addOnCompleteListener { silent ->
            if (silent.isSuccessful) {
                fn(silent, null)
                return@addOnCompleteListener
            }
            val started = FbUtil.startForResult(client.signInIntent, REQUEST_CODE) { data ->
                fn(GoogleSignIn.getSignedInAccountFromIntent(data), null)
            }
            if (!started) {
                fn(null, Exception("gp signIn no activity", silent.exception))
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 9001

        /** The client for Google sign-in, or for Play Games with [games]; null before the SDK has a context. */
        fun getClient(games: Boolean): GoogleSignInClient? {
            val context = ActivityHolder.applicationContext ?: return null
            val options = if (games) GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN else GoogleSignInOptions.DEFAULT_SIGN_IN
            return GoogleSignIn.getClient(context, options)
        }
    }
}
