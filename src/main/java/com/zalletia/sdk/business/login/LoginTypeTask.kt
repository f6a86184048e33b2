/*
 * Turns LoginType's credential callback into the Task that LoginTask expects. A credential is
 * exchanged with Firebase Auth, and a missing one becomes a failed task carrying the sign-in's
 * throwable as its cause.
 */
package com.zalletia.sdk.business.login

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

/** Logs in through a platform sign-in, whose credential signs in the platform's user. */
class LoginTypeTask(handler: LoginEventHandler, private val type: LoginType) : LoginTask(handler, type.id) {
    override fun signIn(fn: (Task<AuthResult>) -> Unit) {
        type.signIn { credential, throwable ->
            fn(
                credential?.let { FirebaseAuth.getInstance().signInWithCredential(it) }
                    ?: Tasks.forException(Exception("${type.id} signIn fail", throwable))
            )
        }
    }
}
