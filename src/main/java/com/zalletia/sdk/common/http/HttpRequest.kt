package com.zalletia.sdk.common.http

import com.zalletia.sdk.common.util.JsonParser
import java.io.File

/** What a request sends: the bytes and their content type. */
class HttpBody(val contentType: String, val bytes: ByteArray)

object HttpBodies {
    /** A file sent as it is. */
    object Plain {
        fun create(filePath: String) = HttpBody("application/octet-stream", File(filePath).readBytes())
    }
}

/** One HTTP call: [timeoutMs] bounds both the connect and each read. */
class HttpRequest(val method: String, val url: String, val timeoutMs: Int = 15_000) {
    internal var body: HttpBody? = null

    fun setBody(body: HttpBody) {
        this.body = body
    }
}

/** What the server answered, whatever the status. */
class HttpResponse(val statusCode: Int, val text: String) {
    fun jsonBody() = JsonParser.parse(text)
}
