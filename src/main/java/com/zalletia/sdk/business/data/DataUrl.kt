package com.zalletia.sdk.business.data

import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.http.HttpClient
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.JsonUtil
import com.zalletia.sdk.common.util.describe
import java.io.File

/**
 * Handles DataURL, answered with where the user's data file goes on the server, and DataRead,
 * answered with the data last saved there.
 */
class DataUrl : EventHandler {

    /** The server's place for [userId]'s data file: a PUT of the file stores it, a GET reads it back. */
    data class UploadItem(val userId: String, val url: String) {
        fun isOwnedBy(userId: String): Boolean = this.userId == userId
    }

    override fun createEventHandlers(): List<Event<*, *>> = listOf(
        EventBinding(EventType.DataURL.ordinal, ::callDataUrl).after(EventType.Login.ordinal),
        EventBinding(EventType.DataRead.ordinal, ::callDataRead).after(EventType.Login.ordinal),
    )

    private fun callDataUrl(event: Int, data: Unit, context: EventHandlerContext) {
        val userId = AppContext.loginSession.getUid()!!
        val path = "/sdk/user/dataUrl"
        ApiClient.request(HttpRequest("POST", AppContext.sdkUrl(path)), emptyMap(), 4) { error, response, _ ->
            val url = if (error == null) {
                response!!.jsonBody()?.let { JsonUtil.getObject(it, "content") }?.let { JsonUtil.getString(it, "url") }
            } else {
                ErrorReporter.report(error.describe(path + "_error"))
                null
            }
            if (url.isNullOrEmpty()) {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
            } else {
                // Kept so that the next saves of this user go to the same place without asking again.
                val item = UploadItem(userId, url)
                pendingItem.value = item
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, item)
            }
        }
    }

    private fun callDataRead(event: Int, data: Unit, context: EventHandlerContext) {
        EventDispatcher.request<UploadItem?>(EventType.DataURL.ordinal, Unit) { _, _, item ->
            if (item == null) {
                EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                return@request
            }
            HttpClient.send(HttpRequest("GET", item.url)) { error, response ->
                // Only 200 carries a saved file; before the first save there is none.
                val text = if (error == null && response!!.statusCode == 200) decode(response.text) else null
                if (text == null) {
                    EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                } else {
                    EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, text)
                }
            }
        }
    }

    /** Reads the file's contents the way a saved file is read; null when that fails. */
    private fun decode(contents: String): String? = try {
        val tempFile = File.createTempFile("gdatav2", "")
        tempFile.writeText(contents)
        decodeTmpFile(tempFile.absolutePath).also { tempFile.delete() }
    } catch (t: Throwable) {
        ErrorReporter.report(t)
        null
    }
}
