/*
 * Runs each request on TaskExecutor's background pool and answers through one callback: an error
 * when no status came back, or else a response of any status. The one-argument send only logs a
 * failure.
 */
package com.zalletia.sdk.common.http

import com.zalletia.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import java.net.HttpURLConnection
import java.net.URL

/** Sends requests with HttpURLConnection on the background pool. */
object HttpClient {
    /** [callback] gets the response of any status, or the error when no answer came. */
    fun send(request: HttpRequest, callback: (Throwable?, HttpResponse?) -> Unit) {
        TaskExecutor.execute {
            val response = try {
                execute(request)
            } catch (t: Throwable) {
                callback(t, null)
                return@execute
            }
            // This call sits outside the try, so if the callback throws, the pool's guard reports
            // it and the callback is not called a second time with an error.
            callback(null, response)
        }
    }

    /** A GET whose answer nobody waits for. */
    fun send(url: String) {
        send(HttpRequest("GET", url)) { error, _ ->
            if (error != null) {
                Napier.w(error, "HttpClient") { "send $url" }
            }
        }
    }

    private fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = request.timeoutMs
            connection.readTimeout = request.timeoutMs
            request.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", body.contentType)
                // The length comes from the byte count, so the body streams with a fixed
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.bytes.size)
                connection.outputStream.use { it.write(body.bytes) }
            }
            val status = connection.responseCode
            // A status of 400 or more is read from errorStream, which may be null; then the text
            // is empty, so a 404 with no body gives HttpResponse(404, "").
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().decodeToString() } ?: ""
            return HttpResponse(status, text)
        } finally {
            // This runs even when a write or read throws.
            connection.disconnect()
        }
    }
}
