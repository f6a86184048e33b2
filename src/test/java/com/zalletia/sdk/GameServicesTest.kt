/*
 * Exercises A/B config, game events, review, invites, app update and AppsFlyer reporting through
 * the plugin, checked against the local server, the started intents and the dialogs shown. Every
 * test starts after an init and a login made in @Before, and @After stops any proxies and resets
 * the remote config values and AppsFlyer's conversion data, so no test carries state into the
 * next. remoteConfig sets config defaults, and remoteConfigFetched also dispatches the
 * RemoteConfig event as a finished fetch would. proxy routes the SDK's API traffic through a local
 * server that rewrites bodies, and waitFor polls with the main looper until a value shows up.
 */
package com.zalletia.sdk

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.init.ActivityLifecycleTracker
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.storage.LocalStorage
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64

/** A/B config, game events, review, social, app update and reports, from the plugin to the stand-ins. */
class GameServicesTest : SdkTestBase() {
    /**
     * A getter, so it reads whatever activity ActivityHolder holds at the moment of use.
     */
    private val activity get() = ActivityHolder.activity!!
    private val proxies = mutableListOf<HttpServer>()

    @Before
    fun initAndLogin() {
        // Init and login use indices 90 and 91, which are apart from the indices 0 to 11 the tests
        // use.
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "90")
        answer("90")
        Zalletia_CocosPlugin.login("91")
        answer("91")
    }

    @After
    fun restore() {
        proxies.forEach { it.stop(0) }
        // Empty strings replace any config values a test set, since the defaults persist on the
        // shared instance.
        remoteConfig("js_content" to "", "ab_content" to "", "review_shop" to "", "update" to "")
        AppsFlyerLib.getInstance().conversionData = mapOf("af_status" to "Organic")
    }

    @Test
    fun abtestConfigMergesAbContentOverJsContent() {
        remoteConfig("js_content" to """{"a":"1","b":2}""", "ab_content" to """{"b":"3","c":"4"}""")
        Zalletia_CocosPlugin.abtestConfig("1")
        // Keys in ab_content win, so "b" becomes "3" even though js_content had the number 2.
        expect("1", """[1,"Success",{"a":"1","b":"3","c":"4"}]""")
    }

    @Test
    fun pushEventReachesTheServersEventLogAndBadInputIsDropped() {
        // A null name, null data and malformed JSON are each dropped; only the fourth event with
        // lv 3 should reach the log.
        Zalletia_CocosPlugin.pushEvent(null, """{"lv":1}""")
        Zalletia_CocosPlugin.pushEvent("level_up", null)
        Zalletia_CocosPlugin.pushEvent("level_up", """{"lv":""")
        Zalletia_CocosPlugin.pushEvent("level_up", """{"lv":3}""")
        // The log keeps the events' order, so a bad one not dropped would come first.
        val event = waitFor { server.events.find { it.second["event"]?.jsonPrimitive?.content == "level_up" } }
        // find returns the first level_up in the log, so any dropped event that slipped through
        // would be found here instead of lv 3.
        assertEquals("3", event.second["data"]!!.jsonObject["lv"]!!.jsonPrimitive.content)
    }

    @Test
    fun requestReviewRunsTheInAppReviewOrOpensTheStorePage() {
        val launches = ReviewManager.launches.get()
        Zalletia_CocosPlugin.requestReview()
        // Without review_shop, the SDK launches the in-app review once.
        assertEquals(launches + 1, ReviewManager.launches.get())
        remoteConfig("review_shop" to "1")
        Zalletia_CocosPlugin.requestReview()
        val store = started()
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=${activity.packageName}", store.dataString)
        // With review_shop "1", the store page opens in its place, and the launch count stays
        // where it was.
        assertEquals(launches + 1, ReviewManager.launches.get())
    }

    @Test
    fun socialInviteSharesTheLinkFbToItsAppOthersThroughAChooser() {
        Zalletia_CocosPlugin.socialInvite("fb", "team", "x", "1")
        expect("1", """[1,"Success",null]""")
        val fb = started()
        // The fb share targets the Facebook app's package directly, while the line share below
        // goes through a chooser.
        assertEquals("com.facebook.katana", fb.`package`)
        assertTrue(fb.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(server.url + "/invite?"))
        Zalletia_CocosPlugin.socialInvite("line", null, null, "2")
        expect("2", """[1,"Success",null]""")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(sharedText(chooser).startsWith(server.url + "/invite?"))
        // Without the Facebook app the share cannot start: the invite fails and the error is reported.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val reported = FirebaseCrashlytics.getInstance().recordedExceptions.size
        Zalletia_CocosPlugin.socialInvite("fb", "team", "x", "3")
        expect("3", """[0,"Failed",null]""")
        // The failure is also recorded in Crashlytics, so its exception count grows.
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.size > reported)
    }

    @Test
    fun inviteInfoSplitsAtTheFirstMarkAndIsRefusedWithoutOne() {
        // The proxy puts "Hi" and "x" before the server's first mark. The text shared after it
        // shows that the SDK splits only at the first "_^": "Hi" becomes the first line and "x_^"
        // stays in the link text.
        proxy { it.replace("\"data\":\"_^", "\"data\":\"Hi_^x_^") }
        Zalletia_CocosPlugin.socialInvite("line", "team", null, "1")
        answer("1")
        assertTrue(sharedText(started()).startsWith("Hi\nx_^" + server.url + "/invite?"))
        // Removing the mark from the data makes the invite fail.
        proxy { it.replace("\"data\":\"_^", "\"data\":\"") }
        Zalletia_CocosPlugin.socialInvite("line", "team", null, "2")
        expect("2", """[0,"Failed",null]""")
        // The refused answer goes to the remote log on the server.
        waitFor { server.events.find { it.first == "/flowapp/event" && "inviteInfo_error" in it.second["data"].toString() } }
    }

    @Test
    fun socialInviteCountCountsFriendsWhoCameThroughTheInviteCachedTenSeconds() {
        Zalletia_CocosPlugin.socialInvite("fb", "crew", null, "1")
        answer("1")
        // The campaign is read from the link that the fb share carried.
        val campaign = Uri.parse(started().getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("campaign")!!
        bindFriend("pal1", campaign)
        Zalletia_CocosPlugin.socialInviteCount("crew", "2")
        expect("2", """[1,"Success",1]""")
        bindFriend("pal2", campaign)
        Zalletia_CocosPlugin.socialInviteCount("crew", "3")
        // A second friend was bound, yet the count stays 1 and getInvites was called only once, so
        // this answer came from the cache.
        expect("3", """[1,"Success",1]""")
        assertEquals(1, server.events.count { it.first == "/sdk/user/getInvites" })
    }

    @Test
    fun socialInviteCountRefusesACountForAnotherUserOrRequest() {
        for ((idx, field) in listOf("uid", "time").withIndex()) {
            // Each round replaces the uid or time field with "1" in every body passing through,
            // and the SDK refuses the count.
            proxy { it.replace(Regex("\"$field\":\"[^\"]*\""), "\"$field\":\"1\"") }
            Zalletia_CocosPlugin.socialInviteCount("forged", "$idx")
            expect("$idx", """[0,"Failed",null]""")
        }
        // A refused count is not cached.
        AppContext.apiUrl.value = server.url
        Zalletia_CocosPlugin.socialInviteCount("forged", "5")
        expect("5", """[1,"Success",0]""")
    }

    @Test
    fun socialFromBindsTheInstallsInviteAndTheRewardIsClaimedOnce() {
        // A friend "pal+1" invited this player, and AppsFlyer attributes the install to the invite's link.
        val data = post("/sdk/user/inviteInfo", """{"uid":"pal+1","type":"line","name":"team","ext":"hi"}""")
        // The invite link is the part of the data after the "_^" mark, up to the closing quote.
        val link = Uri.parse(data.substringAfter("_^").substringBefore('"'))
        AppsFlyerLib.getInstance().conversionData = link.queryParameterNames.associateWith { link.getQueryParameter(it) }
        // Init has already asked AppsFlyer and kept its organic answer: forget it, as on a new install.
        shadowOf(Looper.getMainLooper()).idle()
        LocalStorage.getInstance()!!.put("af_conversion", "")
        val from = """[1,"Success",{"type":1,"ext":"pal+1","extra":"hi"}]"""
        Zalletia_CocosPlugin.socialFrom("1")
        expect("1", from)
        // The conversion is kept, whatever AppsFlyer says later, and the bind is not sent again.
        AppsFlyerLib.getInstance().conversionData = mapOf("af_status" to "Organic")
        Zalletia_CocosPlugin.socialFrom("2")
        expect("2", from)
        Zalletia_CocosPlugin.socialInviteReward("3")
        expect("3", """[1,"Success",null]""")
        Zalletia_CocosPlugin.socialInviteReward("4")
        expect("4", """[1,"Success",null]""")
        // Each endpoint is hit once: the bind is sent once, and the reward is claimed once even
        // though both calls answer "Success".
        assertEquals(listOf(1, 1), listOf("/sdk/user/bind", "/sdk/user/validInvite").map { p -> server.events.count { it.first == p } })
    }

    @Test
    fun updateOneWithAUrlShowsAForcedUpdateDialog() {
        remoteConfigFetched("update" to "1,https://example.com/new")
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        // An update value of "1" with a URL gives a dialog that cannot be cancelled.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("https://example.com/new", started().dataString)
        // The OK button opened the URL and left the dialog showing.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun updateZeroStartsAFlexibleUpdateWhoseDownloadShowsThePopupOnce() {
        AppUpdateManager.setUpdateAvailable(2)
        remoteConfigFetched("update" to "0")
        val popup = waitFor { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow }
        // An update value of "0" with an update available ends with the popup showing.
        assertTrue(popup.isShowing)
        // Coming back to the game with the update still downloaded shows no second popup.
        ActivityLifecycleTracker.getInstance().onActivityResumed(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // assertSame shows that resuming created no new popup.
        assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
    }

    @Test
    fun registrationOrLoginReachesAppsFlyer() {
        val uid = AppContext.loginSession.getUid()
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.any {
            // A new user logs a registration and a returning user logs a login, so either one with
            // the session's uid passes.
            it.first in listOf("af_complete_registration", "af_login") && it.second?.get("af_customer_user_id") == uid
        })
    }

    private fun remoteConfig(vararg values: Pair<String, String>) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(*values))

    /** Sets a remote config value and hands the SDK what a completed remote config fetch hands it. */
    private fun remoteConfigFetched(value: Pair<String, String>) {
        remoteConfig(value)
        // Dispatching the RemoteConfig event with 1 makes the SDK act on the fresh defaults as it
        // would after a fetch.
        EventDispatcher.dispatch(EventType.RemoteConfig.ordinal, 1)
    }

    private fun expect(idx: String, answer: String) = assertEquals("cc.fmax.onNativeCallback($idx, $answer)", answer(idx))

    /**
     * nextStartedActivity takes the intent off the queue, so successive calls see successive
     * starts.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * The chooser carries the share intent, and the text is read from that inner intent.
     */
    private fun sharedText(chooser: Intent) =
        chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    /** Another player's install that the server binds to [campaign]'s invite. */
    private fun bindFriend(uid: String, campaign: String) {
        // The bind data is the Base64 of the campaign, "1", "fb" and the friend's uid, joined by
        // commas.
        post("/sdk/user/bind", """{"uid":"$uid","data":"${Base64.getEncoder().encodeToString("$campaign,1,fb,$uid".toByteArray())}"}""")
    }

    private fun post(path: String, body: String): String {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        // This reads the body without checking the status code, so an error status throws here.
        return c.inputStream.readBytes().decodeToString()
    }

    /** Puts a man in the middle between the SDK and the server: [edit] changes every body it passes on. */
    private fun proxy(edit: (String) -> String) {
        // Port 0 lets the system pick any free port on the loopback address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val c = URL(server.url + ex.requestURI).openConnection() as HttpURLConnection
            if (ex.requestMethod == "POST") {
                c.doOutput = true
                // Only POST requests forward a body, and that body is edited too.
                c.outputStream.use { it.write(edit(ex.requestBody.readBytes().decodeToString()).toByteArray()) }
            }
            val answer = edit(c.inputStream.readBytes().decodeToString()).toByteArray()
            // The length is taken from the edited bytes, so it stays right when the edit changes
            // the size; the server's status code is passed through.
            ex.sendResponseHeaders(c.responseCode, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        http.start()
        proxies += http
        // Every later SDK request goes through this proxy until apiUrl is changed; @After stops
        // it.
        AppContext.apiUrl.value = "http://127.0.0.1:${http.address.port}"
    }

    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        // Throws when no value shows up within 10 s, so a missing result fails the test here.
        throw AssertionError("timed out")
    }
}
