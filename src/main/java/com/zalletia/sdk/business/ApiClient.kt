package com.zalletia.sdk.business

import com.zalletia.sdk.common.Platform
import com.zalletia.sdk.common.http.HttpBody
import com.zalletia.sdk.common.http.HttpClient
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.http.HttpResponse
import com.zalletia.sdk.common.util.DeviceUtils
import com.zalletia.sdk.common.util.JsonUtil

/** Calls the SDK's server. */
object ApiClient {
    /**
     * Sends [params] as a JSON object (a DualString as its encoded text) with the fields of every call:
     * appid, did, time, the session's uid and token when [encrypt] has bit 4, and sign. [callback] gets
     * an error when no answer came, the status is not 200, the body is not JSON or its code is not 0;
     * then the response; then the fields sent.
     */
    fun request(
        request: HttpRequest,
        params: Map<String, Any?>,
        encrypt: Int,
        callback: (Throwable?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        val fields = LinkedHashMap<String, Any?>()
        for ((k, v) in params) {
            fields[k] = if (v is DualString) v.encoded else v
        }
        val did = Platform.deviceId()
        val time = System.currentTimeMillis().toString()
        fields["appid"] = AppContext.adUnitConfig.appId
        fields["did"] = did
        fields["time"] = time
        if (encrypt and 4 != 0) {
            fields["uid"] = AppContext.loginSession.getUid()
            fields["token"] = AppContext.loginSession.getToken()
        }
        fields["sign"] = DeviceUtils.digest("$did&$time&${AppContext.adUnitConfig.salt}")
        val body = JsonUtil.toJson(fields).toString().toByteArray()
        request.setBody(HttpBody("application/json; charset=utf-8", body))
        HttpClient.send(request) { error, response ->
            val failure = error ?: if (response!!.statusCode != 200) {
                Exception("${request.url} status=${response.statusCode}")
            } else {
                val json = response.jsonBody()
                val code = json?.let { JsonUtil.getLong(it, "code") }
                if (code != 0L) Exception("${request.url} code=$code") else null
            }
            callback(failure, response, fields)
        }
    }

    /** The fields of a signed answer's data: 2 characters, then the encoded fields joined by "_^". */
    fun parseList(data: String): List<String> {
        return DeviceUtils.decode(data.drop(2))?.split("_^") ?: emptyList()
    }
}
