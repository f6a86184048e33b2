// Stand-in for Play services' Google Sign-In (GoogleSignIn, GoogleSignInClient,
// GoogleSignInOptions, GoogleSignInAccount): the device has one account, with an id made once per
// process; silent sign-in and the sign-in intent's result sign it in, and sign-out forgets it.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

class GoogleSignInAccount internal constructor(
    val id: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
    val idToken: String?
)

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

    fun silentSignIn(): Task<GoogleSignInAccount> = Tasks.forResult(GoogleSignIn.signIn())

    fun signOut(): Task<Void?> {
        GoogleSignIn.signedIn = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    private val deviceAccount = (1..20).joinToString("", prefix = "1") { "${Random.nextInt(10)}" }.let {
        GoogleSignInAccount(it, null, null, null, "google-id-token-$it")
    }

    @Volatile
    internal var signedIn: GoogleSignInAccount? = null

    internal fun signIn() = deviceAccount.also { signedIn = it }

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = signedIn

    /** A null result is the user backing out of the sign-in screen (status 12501, cancelled). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        if (data == null) Tasks.forException(ApiException(12501, "Sign in cancelled")) else Tasks.forResult(signIn())
}
