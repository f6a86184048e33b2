// Stand-in for Play services' Google Sign-In (GoogleSignIn, GoogleSignInClient,
// GoogleSignInOptions, GoogleSignInAccount): the device has one account, with an ID token made once
// per process; silent sign-in and the sign-in intent's result give it, and sign-out completes at once.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

class GoogleSignInAccount internal constructor(val idToken: String?)

class GoogleSignInOptions private constructor(val games: Boolean) {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)

        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(true)
    }
}

class GoogleSignInClient internal constructor(val options: GoogleSignInOptions) {
    val signInIntent: Intent get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun silentSignIn(): Task<GoogleSignInAccount> = Tasks.forResult(GoogleSignIn.deviceAccount)

    fun signOut(): Task<Void?> = Tasks.forResult(null)
}

object GoogleSignIn {
    internal val deviceAccount = GoogleSignInAccount("google-id-token-${Random.nextLong(1L shl 62, Long.MAX_VALUE)}")

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** A null result is the user backing out of the sign-in screen (status 12501, cancelled). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        if (data == null) Tasks.forException(ApiException(12501, "Sign in cancelled")) else Tasks.forResult(deviceAccount)
}
