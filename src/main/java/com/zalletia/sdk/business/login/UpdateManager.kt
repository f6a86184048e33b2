/*
 * Keeps the platform profile (display name and photo) in step with the login session, running one
 * platform update at a time. Requests from UpdateUser and UpdateUserStorage become
 * DisplayNameUpdateData and go through the DisplayNameUpdate event. onDisplayNameUpdate either
 * starts LoginHook.updateProfile or holds the data back, and onDisplayNameFinish reports the
 * result, then starts the held data or retries a failure. busy, currentData and queuedData are the
 * state these two handlers share. For UpdateUser, a callback event registered on the dispatcher
 * carries the platform result on to a leaderboard user-info request, and from there to the
 * caller's event.
 */
package com.zalletia.sdk.business.login

import com.zalletia.sdk.Zalletia_UpdateUserOptions
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.eventHookCanNotLogout
import com.zalletia.sdk.business.lb.LeaderboardData
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class UpdateManager {
    /**
     * busy stays true from the start of one platform update until a finish leaves nothing current;
     * while it is true, new updates wait in queuedData.
     */
    private var busy = false
    private var queuedData: DisplayNameUpdateData? = null
    private var currentData: DisplayNameUpdateData? = null

    fun registerHandlers(handlers: MutableList<Event<*, *>>) {
        handlers += arrayOf<Event<*, *>>(
            SimpleEvent(EventType.DisplayNameUpdate.ordinal, ::onDisplayNameUpdate),
            SimpleEvent(EventType.DisplayNameFinish.ordinal, ::onDisplayNameFinish),
            EventBinding(
                EventType.UpdateUser.ordinal, ::callUpdateUser, ::eventHookCanNotLogout
            ).after(EventType.Login.ordinal),
            SimpleEvent(EventType.UpdateUserStorage.ordinal, ::onUpdateUserStorage)
        )
    }

    private fun onUpdateUserStorage(
        event: Int, uid: String, context: EventHandlerContext
    ) {
        TaskRunner.run({
            val session = AppContext.loginSession
            // The storage request is dropped if the session has moved to another user since the
            // request was raised.
            if (uid != session.uid.value) {
                Napier.e(tag = "UpdateManager", message = UserChangedLog)
                return@run
            }
            if (session.hasData.value) {
                // 已经提交过
                Napier.d(tag = "UpdateManager", message = UserStoragedLog)
                return@run
            }
            // Setting hasData before dispatching turns a repeated request for the same user into a
            // no-op. This update carries no photo and no callback event, so its result is reported
            // to no one.
            session.hasData.value = true
            val data = DisplayNameUpdateData(
                LoginSession.stripUidPrefix(uid),
                session.toDisplayName(),
            )
            EventDispatcher.dispatch(EventType.DisplayNameUpdate.ordinal, data, true)
        })
    }

    private fun callUpdateUser(
        event: Int, options: Zalletia_UpdateUserOptions,
        context: EventHandlerContext
    ) {
        TaskRunner.run({
            applyUpdateUser(event, options, context)
        }, {
            EventDispatcher.dispatch(
                event, 0, TextKey.NotReady.ordinal
            )
        })
    }

    private fun applyUpdateUser(
        event: Int, options: Zalletia_UpdateUserOptions, context: EventHandlerContext
    ) {
        // Only non-empty fields are written to the session; with a photo but no name, displayName
        // stays null in the update data.
        val displayName = run {
            var displayName: LoginSession.DisplayName? = null
            var needPlatform = false
            if (!options.name.isNullOrEmpty()) {
                needPlatform = true
                val session = AppContext.loginSession
                session.displayName.value = options.name
                displayName = session.toDisplayName()
            }
            if (!options.photo.isNullOrEmpty()) {
                needPlatform = true
                AppContext.loginSession.photo.value = options.photo
            }
            if (!needPlatform) {// 不需要更新任何东西。
                Napier.w(
                    tag = "UpdateManager", message = NothingToUpdateLog
                )
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal)
                // This returns from applyUpdateUser itself, not just from run, so nothing is
                // registered or dispatched.
                return
            }
            displayName
        }
        // The returned id travels in DisplayNameUpdateData.onEvent, and complete() dispatches it
        // with the platform result, which lands here. The leaderboard is updated only on success,
        // and the caller's final answer comes from that request.
        val storageEventId = context.dispatcher.register<Boolean> { _, success, _ ->
            if (!success) {
                Napier.e(
                    tag = "UpdateManager", message = UpdatePlatformFailLog
                )
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                return@register
            }
            val lbCallback = { ret: Int, _: String, _: Any? ->
                Napier.d(tag = "UpdateManager") {
                    "callUpdate update lb - $ret"
                }
                EventDispatcher.dispatch(
                    event, ret, if (ret == 1) {
                        TextKey.Success
                    } else {
                        TextKey.Fail
                    }.ordinal
                )
            }
            EventDispatcher.request(
                EventType.LeaderboardUserInfo.ordinal, LeaderboardData.UserInfo(
                    options.name,
                    options.photo,
                    null
                ), lbCallback
            )
        }
        val uid = AppContext.loginSession.uid.value
        // uid!! throws if the session has no uid.
        val data = DisplayNameUpdateData(
            LoginSession.stripUidPrefix(uid!!), displayName, options.photo,
            storageEventId
        )
        EventDispatcher.dispatch(EventType.DisplayNameUpdate.ordinal, data, true)
    }

    private fun onDisplayNameUpdate(
        event: Int, data: DisplayNameUpdateData,
        context: EventHandlerContext
    ) {
        // Platform updates run one after another, so only one LoginHook.updateProfile call is in
        // flight at a time.
        if (!busy) {
            busy = true
            currentData = data
            LoginHook.updateProfile(
                data.platformUid,
                data.displayName,
                data.photoUrl
            )
        } else {
            // This overwrites any earlier queued data, so with A running and B then C arriving,
            // only C runs after A.
            queuedData = data
        }
    }

    private fun onDisplayNameFinish(
        event: Int, platformSuccess: Boolean, context: EventHandlerContext
    ) {
        val delayed = run {
            // currentData!! assumes a finish only follows a started update. complete clears
            // onEvent, so a retried update reports only its first result.
            currentData!!.complete(platformSuccess)
            // Queued data takes priority over a retry. If A fails while B waits, A's caller gets
            // false and B starts at once; A is not retried.
            if (queuedData != null) {
                currentData = queuedData
                queuedData = null
                false
            } else if (!platformSuccess) {
                // 平台更新失败时，1 秒后重试。
                true
            } else {
                currentData = null
                false
            }
        }
        val data = currentData
        if (data != null) {
            val doApply = {
                LoginHook.updateProfile(
                    data.platformUid, data.displayName, data.photoUrl
                )
            }
            // A failed update with nothing queued is retried after one second, and again after
            // each later failure, until it succeeds or new data arrives.
            if (delayed) {
                TaskExecutor.schedule(1.0.toDuration(DurationUnit.SECONDS), doApply)
            } else {
                doApply()
            }
        } else {
            // With nothing left to run, the next DisplayNameUpdate starts immediately.
            busy = false
        }
    }

    private data class DisplayNameUpdateData(
        val platformUid: String,
        val displayName: LoginSession.DisplayName? = null,
        val photoUrl: String? = null,
        var onEvent: Int? = null
    ) {
        /**
         * Fires the callback event at most once, then forgets it.
         */
        fun complete(success: Boolean) {
            val onEvent = onEvent
            if (onEvent != null) {
                EventDispatcher.dispatch(onEvent, success)
                this.onEvent = null
            }
        }
    }

    /**
     * These objects are passed to Napier as message producers and return fixed log text.
     */
    private data object NothingToUpdateLog: ()->String {
        override fun invoke(): String {
            return "callUpdate nothing to update"
        }

    }

    private data object UserStoragedLog: ()->String {
        override fun invoke(): String {
            return "onUpdateUserStorage user storaged"
        }

    }

    private data object UserChangedLog: ()->String {
        override fun invoke(): String {
            return "onUpdateUserStorage user changed"
        }

    }

    private data object UpdatePlatformFailLog: ()->String {
        override fun invoke(): String {
            return "callUpdate update platform fail"
        }
    }
}
