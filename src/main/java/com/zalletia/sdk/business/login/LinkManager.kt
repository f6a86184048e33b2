package com.zalletia.sdk.business.login

import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.eventHookCanNotLogout
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext

/**
 * Account linking. Link adds another login type's sign-in to the logged-in platform user and answers
 * with the user's login data; a type that is not a login type answers LinkTypeInValid, one the user
 * has already LinkAlready. When the sign-in belongs to another user, Link answers 2 with LinkAlready
 * and keeps it for LinkSwitch: true logs that user in, false keeps the current one; both answer with
 * the session's user.
 */
class LinkManager(private val handler: LoginEventHandler) {
    /** The sign-in that belongs to another user, until LinkSwitch. */
    @Volatile
    private var other: Pair<LoginType, AuthCredential>? = null

    fun register(events: MutableList<Event<*, *>>) {
        events += EventBinding(EventType.Link.ordinal, ::callLink, ::eventHookCanNotLogout)
            .after(EventType.Login.ordinal)
        events += EventBinding(EventType.LinkSwitch.ordinal, ::callLinkSwitch, ::eventHookCanNotLogout)
            .after(EventType.Login.ordinal)
    }

    private fun callLink(event: Int, typeId: String, context: EventHandlerContext) {
        val type = LoginType.parse(typeId) ?: return EventDispatcher.dispatch(event, 0, TextKey.LinkTypeInValid.ordinal)
        if (type in LoginStore.getSessions()) {
            return EventDispatcher.dispatch(event, 0, TextKey.LinkAlready.ordinal)
        }
        type.signIn { credential, throwable ->
            val user = FirebaseAuth.getInstance().currentUser
            if (credential == null || user == null) {
                ErrorReporter.report(Exception("$typeId link signIn fail", throwable))
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                return@signIn
            }
            user.linkWithCredential(credential).addOnCompleteListener {
                when {
                    it.isSuccessful -> handler.handleLoginSuccess(event)
                    it.exception is FirebaseAuthUserCollisionException -> {
                        other = type to credential
                        EventDispatcher.dispatch(event, 2, TextKey.LinkAlready.ordinal)
                    }
                    else -> {
                        ErrorReporter.report(it.exception ?: Exception("$typeId link fail"))
                        EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                    }
                }
            }
        }
    }

    private fun callLinkSwitch(event: Int, ok: Boolean, context: EventHandlerContext) {
        val target = other
        other = null
        if (!ok) {
            return handler.handleLoginSuccess(event)
        }
        val (type, credential) = target ?: return EventDispatcher.dispatch(event, 0, TextKey.NotReady.ordinal)
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener {
            val user = if (it.isSuccessful) it.result.user else null
            if (user == null) {
                ErrorReporter.report(it.exception ?: Exception("${type.id} switch no user"))
                EventDispatcher.dispatch(event, 0, TextKey.LoginFail.ordinal)
                return@addOnCompleteListener
            }
            handler.resetLoginState()
            handler.loginState.save(PlatformUser(user), type.id, it.result.additionalUserInfo?.isNewUser, event)
        }
    }
}
