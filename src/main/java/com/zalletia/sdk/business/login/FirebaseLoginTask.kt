package com.zalletia.sdk.business.login

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher

/** Logs in a platform user: the cached one, or the one that a sign-in gives. */
class FirebaseLoginTask(private val handler: LoginEventHandler) {

    fun start(user: PlatformUser, loginType: String, isNewUser: Boolean? = null) {
        EventDispatcher.dispatch(EventType.PlatformLogin.ordinal, LoginHook.SignIn(user, loginType, isNewUser))
    }

    /** Goes on with the platform's answer to a sign-in, or fails the login. */
    fun start(task: Task<AuthResult>, loginType: String) {
        task.addOnCompleteListener {
            val user = if (it.isSuccessful) it.result.user else null
            if (user == null) {
                ErrorReporter.report(it.exception ?: Exception("$loginType signIn no user"))
                handler.handleLoginFail()
            } else {
                start(PlatformUser(user), loginType, it.result.additionalUserInfo?.isNewUser)
            }
        }
    }
}
