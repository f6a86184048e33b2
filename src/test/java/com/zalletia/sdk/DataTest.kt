/*
 * Covers transfer data and the cloud save of game data, both end to end against the local server.
 * TransferTest calls the dispatcher directly and also checks the toasts shown. The save tests go
 * through the plugin and use the file-level helpers: saveReports reads DataSave reports from the
 * remote log, waitUntil polls, flagged checks the has-data mark in the user's display name, and
 * login returns the uid. twoMinutesPass reaches into DataSaver's private lastUploadTime by
 * reflection, so that a save within two minutes of the last one is let through.
 */
package com.zalletia.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.data.DataSaver
import com.zalletia.sdk.business.login.LoginStore
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher
import kotlinx.atomicfu.AtomicRef
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TransferTest : SdkTestBase() {
    /** Calls [event] with [data] through the dispatcher; the answer (ret, text, data) and the toast it showed. */
    private fun call(event: EventType, data: Any?): List<Any?> {
        var answer: List<Any?>? = null
        // The answer arrives through the callback; the loop below waits for it for up to 15 s.
        EventDispatcher.request<Any?>(event.ordinal, data) { ret, msg, value -> answer = listOf(ret, msg, value) }
        val end = System.currentTimeMillis() + 15_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The toast count is cumulative within a test, which is why the last element goes 1, 2, 3,
        // 4 across the four calls below.
        return answer!! + ShadowToast.getTextOfLatestToast() + ShadowToast.shownToastCount()
    }

    @Test
    fun aLoadBeforeAnySaveIsNotFoundThenASaveLoadsBack() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        val notFound = "Transfer data not found"
        // A load with nothing saved gives ret 0, null data, and a toast that shows the same
        // message.
        assertEquals(listOf(0, notFound, null, notFound, 1), call(EventType.TransferLoad, Unit))
        // The data file keeps any text as it is: lines, quotes and characters beyond ASCII.
        val text = "level 3,\n\"gems\": 120 — ünïcode ✓"
        assertEquals(listOf(1, "Success", null, "Success", 2), call(EventType.TransferSave, text))
        assertEquals(listOf(1, "Success", text, "Success", 3), call(EventType.TransferLoad, Unit))
        // The load closed the snapshot, so it can be saved again.
        assertEquals(listOf(1, "Success", null, "Success", 4), call(EventType.TransferSave, "level 4"))
    }
}

class DataReadTest : SdkTestBase() {
    @Test
    fun dataReadFailsWhenNothingWasSaved() {
        // The session is logged in but nothing was saved, so the read answers 0 "Failed" with null
        // data.
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        Zalletia_CocosPlugin.login("2")
        answer("2")
        Zalletia_CocosPlugin.dataRead("3")
        assertEquals("""cc.fmax.onNativeCallback(3, [0,"Failed",null])""", answer("3"))
    }
}

/** The texts of the DataSave reports that reached the server's remote log. */
private fun SdkTestBase.saveReports() = server.events.filter { it.first == "/flowapp/event" }
    .mapNotNull { it.second["data"]?.jsonObject?.get("m")?.jsonPrimitive?.content?.substringAfter("] ") }
    .filter { it.startsWith("DataSave") }

/** Runs the main looper until [done] holds; false when 20 s pass first. */
private fun waitUntil(done: () -> Boolean): Boolean {
    // The deadline is 20 s; this returns false instead of failing, so each caller wraps it in
    // assertTrue.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}

/** The platform user's display name carries the has-data flag. */
private fun flagged() = LoginStore.currentUser()?.displayName?.contains("|1,") == true

/** Sets the save gate's last time two minutes back, as if they had passed. */
private fun twoMinutesPass() {
    // The field is found by its name, so renaming lastUploadTime in DataSaver breaks this helper.
    // Setting the value 120_000 ms back makes the last upload look two minutes old.
    val field = DataSaver::class.java.getDeclaredField("lastUploadTime").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (field.get(DataSaver.instance) as AtomicRef<Long?>).value = System.currentTimeMillis() - 120_000
}

private fun SdkTestBase.login(idx: String, call: (String) -> Unit): String {
    call(idx)
    // Takes the uid from the login answer's JSON; !! throws when the answer has no uid.
    return Regex("\"uid\":\"([^\"]+)\"").find(answer(idx))!!.groupValues[1]
}

class DataSaveTest : SdkTestBase() {
    @Test
    fun aSaveIsReadBackAndMarksTheUserThenASecondWithinTwoMinutesIsDropped() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        login("2", Zalletia_CocosPlugin::login)
        // Linking with "gp" comes before the save, because a save by an unlinked user is refused,
        // as the next test shows.
        Zalletia_CocosPlugin.link("gp", "3")
        answer("3")
        Zalletia_CocosPlugin.dataSave("hello")
        assertTrue(waitUntil(::flagged))
        assertTrue(Zalletia_CocosPlugin.getUser().contains("\"hasData\":true"))
        // No file whose name starts with gdatav2 is left in filesDir once the upload is done.
        assertEquals(listOf<String>(), ActivityHolder.applicationContext!!.filesDir.list()!!.filter { it.startsWith("gdatav2") })
        Zalletia_CocosPlugin.dataRead("4")
        assertEquals("""cc.fmax.onNativeCallback(4, [1,"Success","hello"])""", answer("4"))
        Zalletia_CocosPlugin.dataSave("again")
        // The pause gives the second save time to run; the read still returns "hello", so the save
        // within two minutes was dropped.
        Thread.sleep(1500)
        Zalletia_CocosPlugin.dataRead("5")
        assertEquals("""cc.fmax.onNativeCallback(5, [1,"Success","hello"])""", answer("5"))
    }
}

class DataSaveRefusedTest : SdkTestBase() {
    @Test
    fun anUnlinkedUserEmptyDataAndDataOverTheLimitAreRefusedWithTheirReports() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        login("2", Zalletia_CocosPlugin::login)
        // This save is made before the link, so it is refused with "should link before".
        Zalletia_CocosPlugin.dataSave("unlinked")
        Zalletia_CocosPlugin.link("gp", "3")
        answer("3")
        Zalletia_CocosPlugin.dataSave("")
        Zalletia_CocosPlugin.dataSave("x".repeat(DataSaver.MAX_DATA_BYTES + 1))
        // The number in the last report is the length that was refused, DataSaver.MAX_DATA_BYTES +
        // 1, so this literal matches only while the limit is 10485760. The check is order-free set
        // equality and keeps polling until exactly these three reports appear.
        val reports = setOf("DataSave,should link before,", "DataSave,empty data,", "DataSave,data too large,10485761")
        assertTrue(waitUntil { saveReports().toSet() == reports })
        Zalletia_CocosPlugin.dataRead("4")
        assertEquals("""cc.fmax.onNativeCallback(4, [0,"Failed",null])""", answer("4"))
        // A new start: the platform keeps the linked user, the session has not logged in yet.
        AppContext.loginSession.clear()
        Zalletia_CocosPlugin.dataSave("early")
        assertTrue(waitUntil { "DataSave,not logged in," in saveReports() })
    }
}

class DataUploadRetryTest : SdkTestBase() {
    @Test
    fun aFailedUploadIsRetriedAndAQueuedUserGoesNext() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        val google = login("2") { Zalletia_CocosPlugin.customLogin("gp", it) }
        // Uploads for this user's uid fail, while the dataUrl request still succeeds.
        server.down += "/data/$google"
        Zalletia_CocosPlugin.dataSave("a1")
        assertTrue(waitUntil { server.events.any { it.first == "/sdk/user/dataUrl" } })
        Thread.sleep(1000)
        // The upload failed, so the user is not marked as having data yet.
        assertFalse(flagged())
        server.down.clear()
        // Once the server is back, a retry of the failed upload marks the user.
        assertTrue(waitUntil(::flagged))
        // The next save of this user keeps failing while another user, who saves after it, waits.
        server.down += "/data/$google"
        // Without this, the a2 save would fall within two minutes of the a1 upload and be dropped.
        twoMinutesPass()
        Zalletia_CocosPlugin.dataSave("a2")
        Zalletia_CocosPlugin.logout("3")
        answer("3")
        Zalletia_CocosPlugin.customLogin("fb", "4")
        val activity = shadowOf(ActivityHolder.activity)
        // The fb login waits for the activity it started; handing back RESULT_OK finishes it so
        // that login "4" can answer.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        answer("4")
        // The gate is set back again before b1, so b1 is not dropped whatever a2 left in
        // lastUploadTime.
        twoMinutesPass()
        Zalletia_CocosPlugin.dataSave("b1")
        assertTrue(waitUntil(::flagged))
        Zalletia_CocosPlugin.dataRead("5")
        // The second user's read returns "b1", so the first user's failing retry did not hold up
        // this upload.
        assertEquals("""cc.fmax.onNativeCallback(5, [1,"Success","b1"])""", answer("5"))
    }
}
