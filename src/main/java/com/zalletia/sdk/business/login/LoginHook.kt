package com.zalletia.sdk.business.login

import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent

/**
 * The platform side of the login: PlatformLogin carries each signed-in platform user to the login
 * store, and [updateProfile] writes the user's name and photo for UpdateManager's queue.
 */
class LoginHook(private val handler: LoginEventHandler) {

    class SignIn(val user: PlatformUser, val loginType: String, val isNewUser: Boolean?)

    fun register(events: MutableList<Event<*, *>>) {
        events += SimpleEvent(EventType.PlatformLogin.ordinal, ::onPlatformLogin)
    }

    private fun onPlatformLogin(event: Int, signIn: SignIn, context: EventHandlerContext) {
        handler.loginState.save(signIn.user, signIn.loginType, signIn.isNewUser)
    }

    companion object {
        /**
         * Writes the platform user [platformUid]'s name and photo; DisplayNameFinish then carries, on the
         * login queue, whether the platform took them (false when that user is no longer signed in).
         */
        fun updateProfile(platformUid: String, displayName: LoginSession.DisplayName?, photoUrl: String?) {
            val finish = { ok: Boolean ->
                TaskRunner.run({ EventDispatcher.dispatch(EventType.DisplayNameFinish.ordinal, ok) })
            }
            val user = LoginStore.currentUser()
            if (user == null || user.uid != platformUid) {
                finish(false)
            } else {
                user.update(displayName?.encodeFlow(), photoUrl, finish)
            }
        }
    }
}
