package com.zalletia.sdk.business.login

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.zalletia.sdk.business.OnActivityResultData
import com.zalletia.sdk.business.putEventMapping
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.executor.TaskExecutor

/** Google sign-in: silent when the account has signed in before, else through the sign-in screen. */
class GoogleLogin {

    /** fn gets the sign-in's task, or null and why when the screen cannot be shown. */
    fun signIn(client: GoogleSignInClient, fn: (Task<GoogleSignInAccount>?, Throwable?) -> Unit) {
        client.silentSignIn().addOnCompleteListener { silent ->
            if (silent.isSuccessful) {
                fn(silent, null)
                return@addOnCompleteListener
            }
            val activity = ActivityHolder.activity
                ?: return@addOnCompleteListener fn(null, Exception("gp signIn no activity", silent.exception))
            // The screen's result comes back through Zalletia_SDK.onActivityResult; backing out gives null data.
            putEventMapping(REQUEST_CODE, EventDispatcher.register { _: Int, data: OnActivityResultData, _: EventHandlerContext ->
                fn(GoogleSignIn.getSignedInAccountFromIntent(data.data.takeIf { data.resultCode == Activity.RESULT_OK }), null)
            })
            TaskExecutor.runOnUi { activity.startActivityForResult(client.signInIntent, REQUEST_CODE) }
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
