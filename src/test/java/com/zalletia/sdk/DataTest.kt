package com.zalletia.sdk

import android.os.Looper
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.event.EventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TransferTest : SdkTestBase() {
    /** Calls [event] with [data] through the dispatcher; the answer (ret, text, data) and the toast it showed. */
    private fun call(event: EventType, data: Any?): List<Any?> {
        var answer: List<Any?>? = null
        EventDispatcher.request<Any?>(event.ordinal, data) { ret, msg, value -> answer = listOf(ret, msg, value) }
        val end = System.currentTimeMillis() + 15_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return answer!! + ShadowToast.getTextOfLatestToast() + ShadowToast.shownToastCount()
    }

    @Test
    fun aLoadBeforeAnySaveIsNotFoundThenASaveLoadsBack() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        val notFound = "Transfer data not found"
        assertEquals(listOf(0, notFound, null, notFound, 1), call(EventType.TransferLoad, Unit))
        // The data file keeps any text as it is: lines, quotes and characters beyond ASCII.
        val text = "level 3,\n\"gems\": 120 — ünïcode ✓"
        assertEquals(listOf(1, "Success", null, "Success", 2), call(EventType.TransferSave, text))
        assertEquals(listOf(1, "Success", text, "Success", 3), call(EventType.TransferLoad, Unit))
    }
}

class DataReadTest : SdkTestBase() {
    @Test
    fun dataReadFailsWhenNothingWasSaved() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        Zalletia_CocosPlugin.login("2")
        answer("2")
        Zalletia_CocosPlugin.dataRead("3")
        assertEquals("""cc.fmax.onNativeCallback(3, [0,"Failed",null])""", answer("3"))
    }
}
