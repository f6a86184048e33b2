/*
 * Drives the leaderboard calls of Zalletia_CocosPlugin against the test server.
 * LeaderboardTestBase logs in and polls for results that come with no callback. Each subclass
 * checks one flow: a score and a renamed user read back by a global query; which query options
 * survive repeated lbQueryInit calls; and that only a new best score is posted and counted.
 * Results are read from LocalStorage keys for the uid and from the POST bodies the server
 * recorded.
 */
package com.zalletia.sdk

import android.os.Looper
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.common.storage.LocalStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The SDK and the stand-ins keep their state for the JVM, so each class holds one test (surefire forks per class). */
abstract class LeaderboardTestBase : SdkTestBase() {
    /**
     * Runs init, then customLogin with gp, and waits for each answer so later calls find a
     * session; idx 1 and 2 are used up here, so the tests use 3 and up.
     */
    fun loggedIn() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        Zalletia_CocosPlugin.customLogin("gp", "2")
        answer("2")
    }

    /**
     * The !! turns a missing LocalStorage instance into a NullPointerException instead of a null
     * read.
     */
    val storage get() = LocalStorage.getInstance()!!

    fun uid() = AppContext.loginSession.getUid()!!

    /**
     * Keeps only recorded events whose first element is path and returns their second elements,
     * the request bodies read by field name below.
     */
    fun posts(path: String) = server.events.filter { it.first == path }.map { it.second }

    /**
     * Polls done, running queued main-looper work between 20 ms sleeps, and fails with "never "
     * plus what once 15 seconds have passed.
     */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

class LeaderboardTest : LeaderboardTestBase() {
    @Test
    fun aScoreAndTheUpdatedUserShowInTheRanking() {
        loggedIn()
        Zalletia_CocosPlugin.lbQueryInit("""{"size":5}""")
        Zalletia_CocosPlugin.lbScore(120)
        // lbScore answers no callback, so the stored best for this uid is the only sign that the
        // score was taken.
        until("scored") { storage.get(StorageKeys.lbPointKey(uid())) == "120" }
        Zalletia_CocosPlugin.updateUser("Ann", "http://img/ann.png", "3")
        answer("3")
        Zalletia_CocosPlugin.lbGlobalQuery(1, "4")
        // The list holds only this user, ranked 1, with the name and photo given to updateUser, so
        // the rename reached the leaderboard before this query.
        assertEquals(
            """cc.fmax.onNativeCallback(4, [1,"Success",{"rank":1,"list":[{"rank":1,"uid":"${uid()}",""" +
                """"name":"Ann","photo":"http://img/ann.png","score":120}]}])""",
            answer("4")
        )
        assertEquals("Ann", storage.get(StorageKeys.lbNameKey(uid())))
    }
}

class LeaderboardOptionsTest : LeaderboardTestBase() {
    @Test
    fun nullOrInvalidOptionsAreDroppedAndGoodOnesGoWithTheQuery() {
        loggedIn()
        Zalletia_CocosPlugin.lbQueryInit("""{"size":2,"board":"week"}""")
        // The first call set size 2 and board week; null and a JSON array are not objects, and the
        // single query posted below still carries size 2 and board week.
        Zalletia_CocosPlugin.lbQueryInit(null)
        Zalletia_CocosPlugin.lbQueryInit("[1]")
        Zalletia_CocosPlugin.lbGlobalQuery(0, "4")
        assertTrue(answer("4"), answer("4").startsWith("cc.fmax.onNativeCallback(4, [1,"))
        val query = posts("/sdk/lb/query").single()
        // up was never passed, so false is the query's own default; toString keeps the quotes of a
        // JSON string, hence "week" is quoted.
        assertEquals(listOf("2", "\"week\"", "false"), listOf("size", "board", "up").map { query[it].toString() })
    }
}

class LeaderboardScoreTest : LeaderboardTestBase() {
    @Test
    fun onlyAScoreAboveTheBestIsSentAndCounted() {
        loggedIn()
        Zalletia_CocosPlugin.lbScore(120)
        until("scored 120") { storage.get(StorageKeys.lbPointKey(uid())) == "120" }
        // 100 is below the best of 120 and a second 120 only equals it, so neither is posted; 130
        // beats it and goes out with count 2.
        Zalletia_CocosPlugin.lbScore(100)
        Zalletia_CocosPlugin.lbScore(120)
        Zalletia_CocosPlugin.lbScore(130)
        until("scored 130") { storage.get(StorageKeys.lbPointKey(uid())) == "130" }
        val sent = posts("/sdk/lb/user").map { it["score"].toString() to it["count"].toString() }
        // count rises only with posted scores: 120 was the first and 130 the second.
        assertEquals(listOf("120" to "1", "130" to "2"), sent)
        assertEquals("2", storage.get(StorageKeys.lbCountKey(uid())))
    }
}
