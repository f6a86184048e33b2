package com.zalletia.sdk.business.login

import com.google.firebase.auth.FirebaseAuth
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.ErrorReporter

/**
 * The login state: a signed-in platform user becomes the session's user, and logout signs out of the
 * platform sign-ins. The cached user is the platform's current user.
 */
class LoginStore(private val handler: LoginEventHandler) {

    /**
     * Takes [user] into the session, writes the flow fields to its display name when it lacks them,
     * then tracks and answers the login, or [callEvent] (the event that logged it in). [loginType] is the
     * reg type of a user whose name has none.
     */
    fun save(user: PlatformUser, loginType: String, isNewUser: Boolean?, callEvent: Int = EventType.Login.ordinal) {
        val session = AppContext.loginSession
        val rewrite = session.updateFromUser(LoginSession.withFPrefix(user.uid), true, user, loginType)
        val finish = {
            handler.trackLoginEvent(loginType, session.getRegType() ?: loginType, isNewUser)
            handler.handleLoginSuccess(callEvent)
        }
        if (rewrite) {
            user.update(session.toDisplayName().encodeFlow(), null) { ok ->
                if (!ok) {
                    ErrorReporter.report("login,update displayName fail")
                }
                finish()
            }
        } else {
            finish()
        }
    }

    fun clear() {
        for (type in LoginType.entries) {
            type.signOut()
        }
    }

    companion object {
        fun currentUser(): PlatformUser? = FirebaseAuth.getInstance().currentUser?.let(::PlatformUser)

        /** The sign-ins linked to the cached user. */
        fun getSessions(): List<LoginType> = currentUser()?.loginTypes ?: emptyList()
    }
}
