/*
 * Wires social-invite actions into the event system so that each runs only after login: sharing an
 * invite, counting invites, reporting how the user arrived, and claiming an invite reward. Each
 * handler registers a callback on the context dispatcher, then starts an HTTP request, an
 * attribution request or a helper object that later feeds that callback. The callback turns the
 * outcome into a dispatch of the original event id, with code 1 and Success or code 0 and Fail.
 * Invite counts are kept in a per-name cache shared across calls to the count handler.
 */
package com.zalletia.sdk.business.social

import com.zalletia.sdk.Zalletia_DataSocialFrom
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.`init`.AfConversionData
import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.JsonUtil
import com.zalletia.sdk.common.util.describe

class SocialInviteManager : EventHandler {

    override fun getEventDefinitions(): List<EventDefinition<*>> = emptyList()

    /**
     * SocialFrom waits for both Login and AFConversion, since its handler needs conversion data;
     * the other three wait for Login only, and the reward handler uses SimpleEvent rather than
     * EventBinding.
     */
    override fun createEventHandlers(): List<Event<*, *>> = listOf(
        EventBinding(EventType.SocialInvite.ordinal, ::callSocialInvite)
            .after(EventType.Login.ordinal),
        EventBinding(EventType.SocialInviteCount.ordinal, ::callSocialInviteCount)
            .after(EventType.Login.ordinal),
        EventBinding(EventType.SocialFrom.ordinal, ::callSocialFrom)
            .after(EventType.Login.ordinal, EventType.AFConversion.ordinal),
        SimpleEvent(EventType.SocialInviteReward.ordinal, ::callSocialInviteReward)
            .after(EventType.Login.ordinal),
    )

    /**
     * The sharer is given this manager as its constructor argument and is reused for every invite
     * call.
     */
    private val inviteSharer = InviteSharer(this)

    /**
     * Logs an analytics event, fetches invite text from the server, then shares it through the
     * Facebook path when the type is "fb" and through the generic path otherwise.
     */
    private fun callSocialInvite(event: Int, type: SocialIdentity, context: EventHandlerContext) {
        AppContext.eventReporter().trackEvent("invite", mapOf("tab_a" to type.type, "tab_b" to type.name))
        // A null pair means the server fetch or its parsing failed, so the event fails without any
        // sharing attempt.
        val callback = context.dispatcher.register<Pair<String, String>?> { _, data, _ ->
            if (data == null) {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                return@register
            }
            // The sharer reports an integer result; only exactly 1 counts as success, and any
            // other value fails the event.
            val completeEvent = EventDispatcher.register<Int> { _, code, _ ->
                if (code != 1) {
                    EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                } else {
                    EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal)
                }
            }
            if (type.type == "fb") {
                inviteSharer.inviteFb(data.first, data.second, completeEvent)
            } else {
                inviteSharer.inviteOther(data.first, data.second, completeEvent)
            }
        }
        val path = "/sdk/user/inviteInfo"
        val request = HttpRequest("POST", AppContext.sdkUrl(path))
        val params = mapOf("type" to type.type, "name" to type.name, "ext" to type.ext)
        ApiClient.request(request, params, 4) { error, response, _ ->
            if (error != null) {
                EventDispatcher.dispatch(callback, null)
            } else try {
                val content = JsonUtil.getObject(response!!.jsonBody()!!, "content") ?: throw Exception("content empty")
                val data = JsonUtil.getString(content, "data")
                if (data.isNullOrEmpty()) throw Exception("content[data] empty")
                // With limit 2 only the first "_^" separates the parts, so "abc_^de_^f" gives
                // "abc" and "de_^f"; a string without "_^" yields one part and fails the check
                // below.
                val split = data.split("_^", limit = 2)
                // The first part may be empty, but the second must not be, so "abc_^" is rejected.
                if (split.size != 2 || split[1].isEmpty()) throw Exception("content[data] invalid=$data")
                EventDispatcher.dispatch(callback, Pair(split[0], split[1]))
            } catch (ta: Throwable) {
                ErrorReporter.report(ta.describe(path + "_error"))
                EventDispatcher.dispatch(callback, null)
            }
        }
    }
    /**
     * Maps the normalised name to the time in milliseconds when the count was received and the
     * count itself.
     */
    private val inviteCache = mutableMapOf<String, Pair<Long, Int>>()

    private fun callSocialInviteCount(event: Int, name: String?, context: EventHandlerContext) {
        // A null or empty name becomes "default", which is both the cache key and the name sent to
        // the server.
        val key = if (name.isNullOrEmpty()) "default" else name
        val cache = inviteCache[key]
        // Reuse a count fetched within the last 10 seconds
        if (cache != null && System.currentTimeMillis() - cache.first < 10 * 1000) {
            EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, cache.second)
            return
        }
        val callback = context.dispatcher.register<Pair<Long, Int>?> { _, data, _ ->
            if (data == null) {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
            } else {
                // The cache is written only on success, so a failed refresh leaves the old entry,
                // which is still not reused once it is more than 10 seconds old.
                inviteCache[key] = data
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, data.second)
            }
        }
        val path = "/sdk/user/getInvites"
        val request = HttpRequest("POST", AppContext.sdkUrl(path))
        val params = mapOf("name" to key)
        ApiClient.request(request, params, 6) { error, response, map ->
            if (error != null) {
                EventDispatcher.dispatch(callback, null)
            } else try {
                val content = JsonUtil.getObject(response!!.jsonBody()!!, "content") ?: throw Exception("content empty")
                val list = JsonUtil.getString(content, "data")
                if (list.isNullOrEmpty()) throw Exception("content[data] empty")
                val data = ApiClient.parseList(list)
                // The parsed list must hold exactly three non-empty entries: the uid, the count
                // and a time value.
                if (data.size != 3 || data[0].isEmpty() || data[1].isEmpty() || data[2].isEmpty()) {
                    throw Exception("content[data] invalid=$list")
                }
                // A uid that differs from the logged-in session's uid is rejected.
                if (AppContext.loginSession.getUid() != data[0]) throw Exception("content[data]uid invalid=$list")
                // The third entry must equal the "time" value in the map handed to this callback,
                // otherwise the response is rejected.
                if (map["time"] != data[2]) throw Exception("content[data]time invalid=$list")
                val num = data[1].toIntOrNull() ?: throw Exception("content[data]num invalid=$list")
                // The stored timestamp is taken when the response is parsed, so the 10-second
                // cache window starts then.
                EventDispatcher.dispatch(callback, Pair(System.currentTimeMillis(), num))
            } catch (ta: Throwable) {
                ErrorReporter.report(ta.describe(path + "_error"))
                EventDispatcher.dispatch(callback, null)
            }
        }
    }

    private fun callSocialFrom(event: Int, it: Unit, context: EventHandlerContext) {
        // Requests attribution data; null data fails the event.
        EventDispatcher.request(EventType.AFConversion.ordinal, Unit) { _, _, af: AfConversionData? ->
            if (af == null) {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                return@request
            }
            val socialType = af.socialType()
            // A social type of 0 succeeds at once with only the type, skipping the binding step.
            if (socialType == 0) {
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, Zalletia_DataSocialFrom(socialType))
                return@request
            }
            val callback = context.dispatcher.register<Boolean> { _, success, _ ->
                if (success.not()) {
                    EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                } else {
                    // Only the first '+' splits, so "a+b+c" yields "b+c" as the second field; with
                    // no '+' that field is an empty string.
                    val parts = af.rawParams.split('+', limit = 2)
                    EventDispatcher.dispatch(
                        event, 1, TextKey.Success.ordinal,
                        Zalletia_DataSocialFrom(socialType, if (parts.size == 2) parts[1] else "", af.extra)
                    )
                }
            }
            // A new binder is created per call and reports success through the callback.
            SocialBinder().bindSocial(af, callback)
        }
    }

    /**
     * Creates a new inviter per call; its boolean result maps directly to Success or Fail.
     */
    private fun callSocialInviteReward(event: Int, it: Any?, context: EventHandlerContext) {
        val callback = context.dispatcher.register<Boolean> { _, b, _ ->
            if (b) {
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal)
            } else {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
            }
        }
        SocialInviter().claimInviteReward(callback)
    }
}
