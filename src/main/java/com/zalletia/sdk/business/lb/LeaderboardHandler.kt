/*
 * Registers four events with the dispatcher; only LbQueryInit has no Login ordering, so the game
 * can set the query options before anyone logs in. Scores and user entries both go through
 * postUser, which writes LeaderboardData only after the server accepts, so the stored best and
 * count follow the server. Answers go back on the asking event's id as 1 with Success, or 0 with
 * Fail or NotReady.
 */
package com.zalletia.sdk.business.lb

import com.zalletia.sdk.Zalletia_LbQueryInitOptions
import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.login.LoginSession
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.JsonUtil
import com.zalletia.sdk.common.util.describe

/**
 * The global leaderboard of the logged-in user: the entry's name, photo and score go to the server,
 * a score only when it beats the user's best; a query sends the game's query options and whether it
 * looks up, and answers the server's ranking.
 */
class LeaderboardHandler : EventHandler {
    /**
     * Null until LbQueryInit, and callGlobalQuery answers NotReady until then. Volatile so that
     * callGlobalQuery sees the value onQueryInit writes, whichever thread each one runs on.
     */
    @Volatile
    private var options: Zalletia_LbQueryInitOptions? = null

    override fun createEventHandlers(): List<Event<*, *>> = listOf(
        SimpleEvent(EventType.LbQueryInit.ordinal, ::onQueryInit),
        SimpleEvent(EventType.LbScore.ordinal, ::onScore).after(EventType.Login.ordinal),
        EventBinding(EventType.LeaderboardUserInfo.ordinal, ::callUserInfo).after(EventType.Login.ordinal),
        EventBinding(EventType.LbGlobalQuery.ordinal, ::callGlobalQuery).after(EventType.Login.ordinal)
    )

    private fun onQueryInit(event: Int, options: Zalletia_LbQueryInitOptions, context: EventHandlerContext) {
        this.options = options
    }

    private fun onScore(event: Int, score: Int, context: EventHandlerContext) {
        val session = AppContext.loginSession
        // With no uid, the score is dropped and nothing is sent. With no stored best, any score is
        // posted. For example, with a best of 120, a score of 120 stops here and 121 is posted.
        val best = LeaderboardData(session.getUid() ?: return).point
        if (best != null && score <= best) {
            return
        }
        val info = LeaderboardData.UserInfo(
            session.getDisplayName(),
            LoginSession.fromLocalPhoto(session.getPhoto()),
            score
        )
        // LbScore gives the game no answer. On success, save stores the new best, so later lower
        // scores stop at the check above without a request.
        postUser(info) {}
    }

    private fun callUserInfo(event: Int, info: LeaderboardData.UserInfo, context: EventHandlerContext) {
        postUser(info) { ok ->
            if (ok) {
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal)
            } else {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
            }
        }
    }

    /** Sends the user's entry; what the server took is kept, and fn gets whether it took it. */
    private fun postUser(info: LeaderboardData.UserInfo, fn: (Boolean) -> Unit) {
        // Needs a logged-in uid or it throws; onScore checks the uid first, callUserInfo does not.
        val data = LeaderboardData(AppContext.loginSession.getUid()!!)
        // The count is the stored count plus one, and it is sent only with a score. For example, a
        // stored count of 3 and a score of 50 send 4, while a name-only entry sends a null score
        // and a null count.
        val params = mapOf(
            "name" to info.name,
            "photo" to info.photo,
            "score" to info.score,
            "count" to info.score?.let { data.count + 1 }
        )
        val path = "/sdk/lb/user"
        ApiClient.request(HttpRequest("POST", AppContext.sdkUrl(path)), params, 4) { error, _, _ ->
            if (error != null) {
                ErrorReporter.report(error.describe(path))
            } else {
                // save adds one to the count in the same way, so the stored count matches the one
                // that was sent.
                data.save(info)
            }
            fn(error == null)
        }
    }

    private fun callGlobalQuery(event: Int, up: Boolean, context: EventHandlerContext) {
        // A local copy, so the null check and the request use the same options even if LbQueryInit
        // runs meanwhile.
        val options = options
        if (options == null) {
            EventDispatcher.dispatch(event, 0, TextKey.NotReady.ordinal)
            return
        }
        val path = "/sdk/lb/query"
        // Adding the pair to the map replaces any "up" key that the options' json already has.
        ApiClient.request(HttpRequest("POST", AppContext.sdkUrl(path)), options.json + ("up" to up), 4) { error, response, _ ->
            val content = response?.jsonBody()?.let { JsonUtil.getObject(it, "content") }
            // A reply with no error but no content object is still reported and answered as Fail.
            if (error != null || content == null) {
                ErrorReporter.report((error ?: Exception("content empty")).describe(path))
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
            } else {
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, content)
            }
        }
    }
}
