package com.zalletia.sdk.business.login

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.zalletia.sdk.business.eventHookLoading

/**
 * A login that signs in a platform user. While one that the game asked for by type runs, the SDK's
 * loading dialog shows; a login the SDK starts by itself runs quietly.
 */
abstract class LoginTask(private val handler: LoginEventHandler, private val loginType: String) {

    fun start(typeGiven: Boolean) {
        if (typeGiven) {
            eventHookLoading(true)
        }
        signIn { task ->
            if (typeGiven) {
                task.addOnCompleteListener { eventHookLoading(false) }
            }
            FirebaseLoginTask(handler).start(task, loginType)
        }
    }

    /** Signs in on the platform; fn gets the platform's sign-in, failed when there is none. */
    protected abstract fun signIn(fn: (Task<AuthResult>) -> Unit)
}
