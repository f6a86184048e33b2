/*
 * Requests the product type list from the SDK server and hands an id-to-type map to the caller's
 * callback. The callback is registered with EventDispatcher before the request is sent. The error,
 * missing-content and success branches of the response handler each dispatch to that event,
 * passing null on failure.
 */
package com.zalletia.sdk.business.charge

import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.JsonUtil
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

class ProductFetcher(private val manager: ChargeManager) {

    /**
     * timeoutMs goes straight to the HTTP request. fn receives the map, or null.
     */
    fun fetchProducts(timeoutMs: Int, fn: ((Map<String, Int>?) -> Unit)) {

        val event = EventDispatcher.register { _: Int, map: Map<String, Int>?, _: EventHandlerContext ->
            fn(map)
        }

        // Sends an empty body with encrypt set to 0.
        ApiClient.request(
            HttpRequest("POST", AppContext.sdkUrl("/sdk/api/product"), timeoutMs),
            emptyMap(), encrypt = 0
        ) { err, rsp, _ ->
            if (err != null) {
                EventDispatcher.dispatch<Map<String, Int>?>(event, null)
                return@request
            }
            val res = rsp!!.jsonBody()!!

            val c = JsonUtil.getArray(res, "content")
            if (c == null){
                ErrorReporter.report(
                    ErrorReport(
                        code = "HandlerProductTypes_fail",
                        desc = "content empty"
                    )
                )
                EventDispatcher.dispatch<Map<String, Int>?>(event, null)
                return@request
            }

            val pMap = mutableMapOf<String, Int>()
            // Items that are not objects, or that lack an id or a numeric type, are skipped.
            // Example: [{"id":"a","type":2},{"id":"b"}] gives {a=2}.
            for (i in c) {
                if (i is JsonObject) {
                    val id = JsonUtil.getString(i, "id")
                    val type = JsonUtil.getLong(i, "type")?.toInt()
                    if (null != id && null != type) {
                        pMap[id] = type
                    }
                }
            }
            Napier.i(tag = ProductFetcher::class.simpleName) { "request,map1=$pMap" }
            // An empty result is delivered as null, the same as a failure.
            EventDispatcher.dispatch<Map<String, Int>?>(event, pMap.takeIf { it.isNotEmpty() })
        }
    }
}
