/*
 * Exercises login, logout, updateUser and the platform sign-in through Zalletia_CocosPlugin, with
 * FirebaseAuth, AppsFlyerLib and the host activity read back through their test hooks.
 * LoggedOutTestBase clears the platform users and leaves the SDK initialised with no session. Its
 * login helper runs a call and pulls the uid out of the answer. LoginTest checks what reaches
 * /sdk/user/login and /flowsdk/event, what AppsFlyer logs, and how the platform's displayName
 * carries the reg type, country, region, a data flag and the name.
 */
package com.zalletia.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.business.login.LoginStore
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test starts initialised and logged out, against its own server and no platform users. */
abstract class LoggedOutTestBase : SdkTestBase() {
    @Before
    fun loggedOut() {
        // Runs before init and logout, so neither can find a platform user left over from an
        // earlier test in this JVM.
        FirebaseAuth.reset()
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "init")
        answer("init")
        Zalletia_CocosPlugin.logout("out")
        answer("out")
        // Leaves only the lines written by the test itself in the bridge log.
        Cocos2dxJavascriptJavaBridge.lines.clear()
    }

    /**
     * Runs call, a plain login unless another call is given, and returns the uid from the first
     * "uid":"..." in its answer; an answer with no uid fails with a NullPointerException. Passing
     * { } only reads the answer to an earlier call.
     */
    fun login(idx: String, call: (String) -> Unit = Zalletia_CocosPlugin::login): String {
        call(idx)
        return Regex("\"uid\":\"([^\"]+)\"").find(answer(idx))!!.groupValues[1]
    }

    /** The host hands the SDK the result of the screen it was asked to start, as GameActivity does. */
    fun hostResult(resultCode: Int) {
        // Takes the next started-for-result intent that Robolectric recorded and hands it back,
        // with resultCode and an empty Intent, to the activity the SDK holds.
        val activity = shadowOf(ActivityHolder.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, resultCode, Intent())
    }
}

class LoginTest : LoggedOutTestBase() {
    /** A new run of the app: the session is gone, the platform keeps its signed-in user. */
    private fun restart() {
        // Keeps the platform user and local storage, so the next login must rebuild the session
        // from them; the dispatcher is also reset for the Login and PlatformLogin event types, by
        // ordinal.
        AppContext.loginSession.clear()
        EventDispatcher.reset(EventType.Login.ordinal, EventType.PlatformLogin.ordinal)
    }

    private fun posts(path: String) = server.events.filter { it.first == path }.map { it.second }

    /**
     * Returns the data object of each /flowsdk/event post whose event equals event; a post without
     * event or data throws.
     */
    private fun tracked(event: String) = posts("/flowsdk/event").filter { it["event"]!!.jsonPrimitive.content == event }
        .map { it["data"]!!.jsonObject }

    /**
     * Polls like LeaderboardTestBase.until, but gives up after 10 seconds.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun loginMakesAUserTracksItAndAnswersAgainAtOnce() {
        val uid = login("1")
        // The answer carries the uid first, then a token that begins with x:.
        assertTrue(answer("1"), answer("1").startsWith("""cc.fmax.onNativeCallback(1, [1,"Success",{"uid":"$uid","token":"x:"""))
        Zalletia_CocosPlugin.login("2")
        // A second login gives the same payload under idx 2 and, as the next line checks, makes no
        // new server login.
        assertEquals(answer("1").replace("(1,", "(2,"), answer("2"))
        assertEquals(1, posts("/sdk/user/login").size)
        // Tracking arrives later, so it is awaited; one login and one reg event mean this first
        // login registered the user.
        until("login and reg tracked") { tracked("login").size == 1 && tracked("reg").size == 1 }
        assertEquals("sdk", tracked("reg")[0]["reg_type"]!!.jsonPrimitive.content)
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.any {
            it.first == "af_complete_registration" && it.second!!["af_customer_user_id"] == uid
        })
    }

    @Test
    fun logoutClearsTheSessionSoOnlyANewLoginLogsIn() {
        val uid = login("1")
        Zalletia_CocosPlugin.logout("2")
        assertEquals("""cc.fmax.onNativeCallback(2, [1,"Success",null])""", answer("2"))
        assertEquals("null", Zalletia_CocosPlugin.getUser())
        Zalletia_CocosPlugin.customLoginToken("3")
        // After logout no session is left, so customLoginToken fails.
        assertEquals("""cc.fmax.onNativeCallback(3, [0,"Login failed",null])""", answer("3"))
        // As on a reinstall: the device no longer knows the user, the platform tells it the user is not new.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalletia_sdk", 0).edit().remove(StorageKeys.existedKey(uid)).commit()
        // With the existed key gone, this login goes back to the server, which is why there are
        // two server logins.
        assertEquals(uid, login("4"))
        assertEquals(2, posts("/sdk/user/login").size)
        restart()
        assertEquals(uid, login("5"))
        // One registration across three logins of the same uid: neither login 4 without the key
        // nor login 5 after restart logs it again.
        assertEquals(1, AppsFlyerLib.getInstance().loggedEvents.count { it.first == "af_complete_registration" && it.second!!["af_customer_user_id"] == uid })
    }

    @Test
    fun updateUserAnswersAfterThePlatformAndTheLeaderboardTookTheName() {
        login("1")
        // With neither a name nor a photo, updateUser succeeds and posts nothing to /sdk/lb/user.
        Zalletia_CocosPlugin.updateUser(null, null, "2")
        assertEquals("""cc.fmax.onNativeCallback(2, [1,"Success",null])""", answer("2"))
        assertEquals(emptyList<Any>(), posts("/sdk/lb/user"))
        Zalletia_CocosPlugin.updateUser("Zed", null, "3")
        assertEquals("""cc.fmax.onNativeCallback(3, [1,"Success",null])""", answer("3"))
        assertEquals("Zed", posts("/sdk/lb/user").single()["name"]!!.jsonPrimitive.content)
        // The displayName holds the FLOW!APP@# prefix, then the reg type, country, region and data
        // flag separated by pipes, then a comma and the name: here sdk, three empty fields and
        // Zed.
        assertEquals("FLOW!APP@#sdk|||,Zed", LoginStore.currentUser()!!.displayName)
        assertTrue(Zalletia_CocosPlugin.getUser(), Zalletia_CocosPlugin.getUser().contains(""""name":"Zed""""))
    }

    @Test
    fun theUrlsAreTheConfiguredOnes() {
        assertEquals("https://example.com/terms", Zalletia_CocosPlugin.getUserURL())
        assertEquals("https://example.com/privacy", Zalletia_CocosPlugin.getPrivacyURL())
    }

    @Test
    fun loginTakesTheCachedUserElseTheAskedOrConfiguredTypeElseTheSdksOwn() {
        // The login types are restored in finally, so a failed login cannot leave gp configured
        // for later tests in this JVM.
        AppContext.adUnitConfig.setLoginTypes(listOf("gp"))
        val google = try {
            login("1")
        } finally {
            AppContext.adUnitConfig.setLoginTypes(emptyList())
        }
        restart()
        // After restart the platform still has the gp user, so a plain login returns it.
        assertEquals(google, login("2"))
        Zalletia_CocosPlugin.logout("3")
        answer("3")
        // fb completes through the host result and becomes this session's only linked type.
        Zalletia_CocosPlugin.customLogin("fb", "4")
        hostResult(Activity.RESULT_OK)
        answer("4")
        assertEquals("fb", Zalletia_CocosPlugin.getLinkedList())
        Zalletia_CocosPlugin.logout("5")
        answer("5")
        // An unknown type still logs in, and its uid has a different prefix from the gp user: d:
        // against f:.
        val sdk = login("6") { Zalletia_CocosPlugin.customLogin("nosuch", it) }
        assertTrue(sdk, sdk.startsWith("d:") && google.startsWith("f:"))
        until("four logins tracked") { tracked("login").size == 4 }
        // Four tracked logins, in order: gp at 1, firebase for the restored user at 2, fb at 4 and
        // sdk at 6.
        assertEquals(listOf("gp", "firebase", "fb", "sdk"), tracked("login").map { it["login_type"]!!.jsonPrimitive.content })
        // The cached user registered through gp, so its second login is tracked as a login.
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.any { it.first == "af_login" && it.second!!["af_customer_user_id"] == google })
    }

    @Test
    fun aCancelledSignInFailsTheLogin() {
        Zalletia_CocosPlugin.customLogin("fb", "1")
        // A cancelled host screen makes the pending customLogin answer Login failed.
        hostResult(Activity.RESULT_CANCELED)
        assertEquals("""cc.fmax.onNativeCallback(1, [0,"Login failed",null])""", answer("1"))
    }

    @Test
    fun regionCountryRegTypeAndDataFlagGoThroughThePlatformsDisplayName() {
        login("1")
        // A fresh sdk login stores reg type sdk with an empty country, region and flag, and no
        // name.
        assertEquals("FLOW!APP@#sdk|||,", LoginStore.currentUser()!!.displayName)
        // As the user's other device left it.
        FirebaseAuth.getInstance().currentUser!!.updateProfile(
            UserProfileChangeRequest.Builder().setDisplayName("FLOW!APP@#fb|JP|asia|1,Ann, Jr.").build()
        )
        restart()
        // useRegion is turned off again in finally; while it is on, the answer carries country JP
        // and region asia from the displayName, and hasData is true from its flag 1.
        AppContext.useRegion.value = true
        try {
            Zalletia_CocosPlugin.login("2")
            // Only the first comma ends the fields, so the name keeps its own comma: "Ann, Jr.".
            assertTrue(answer("2"), answer("2").endsWith(""""name":"Ann, Jr.","photo":"","hasData":true,"country":"JP","region":"asia"}])"""))
        } finally {
            AppContext.useRegion.value = false
        }
        Zalletia_CocosPlugin.updateUser("Bob", null, "3")
        answer("3")
        // updateUser replaces only the name part and keeps fb, JP, asia and the flag.
        assertEquals("FLOW!APP@#fb|JP|asia|1,Bob", LoginStore.currentUser()!!.displayName)
    }

    @Test
    fun aNameThePlatformRefusesAnswersFailAndIsRetriedUntilTakenThenTheNextOneRuns() {
        login("1")
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser!!
        // With the platform signed out, the name cannot be set, so updateUser answers Failed at
        // once.
        auth.signOut()
        Zalletia_CocosPlugin.updateUser("Ann", null, "2")
        assertEquals("""cc.fmax.onNativeCallback(2, [0,"Failed",null])""", answer("2"))
        // Signing back in lets the refused name through with no new call; until waits for it.
        auth.signInWithCustomToken(user.uid)
        until("the name retried") { user.displayName == "FLOW!APP@#sdk|||,Ann" }
        Zalletia_CocosPlugin.updateUser("Bob", null, "3")
        // Bob runs only after the retried Ann is taken, so Bob is the name that remains.
        assertEquals("""cc.fmax.onNativeCallback(3, [1,"Success",null])""", answer("3"))
        assertEquals("FLOW!APP@#sdk|||,Bob", user.displayName)
    }
}
