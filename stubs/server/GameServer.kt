// Stands in for the game's server: a small HTTP server on 127.0.0.1 (an ephemeral port) that answers
// every path the SDK calls, in the SDK's wire format (a JSON object posted; HTTP 200 with
// {"code", "msg", "content"} answered, code 0 = ok; a signed answer's data is 2 characters + Base64 of
// its fields joined by "_^", the request's time among them), from its own
// in-memory state: device users, products, orders, invites, leaderboard entries and users' data files.
// Every JSON body it gets (the remote log's decoded x too) is kept in `events` with its path; those
// of the game's event log (/flowapp/event) are printed too.
package com.zalletia.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

class GameServer private constructor(private val http: HttpServer) {
    val url = "http://127.0.0.1:${http.address.port}"

    private val log = mutableListOf<Pair<String, JsonObject>>()

    /** Every JSON body received, with its path, oldest first. */
    val events: List<Pair<String, JsonObject>>
        get() = synchronized(this) { log.toList() }

    private class Order(val sn: String, val productId: String, val type: Int, val ext: String) {
        var tran: String? = null
        var notified = false
    }

    private class Invite(val inviter: String, val name: String)

    private class Entry(val uid: String) {
        var name: String? = null
        var photo: String? = null
        var score: Int? = null
        var count = 0
        var time = 0L
    }

    private val users = mutableMapOf<String, String>()
    private val products = mutableMapOf<String, Int>()
    private val orders = mutableMapOf<String, Order>()
    private val socialTypes = mutableListOf<String>()
    private val invites = mutableMapOf<String, Invite>()
    private val invitedBy = mutableMapOf<String, Invite>()
    private val rewarded = mutableSetOf<String>()
    private val files = mutableMapOf<String, ByteArray>()
    private val board = mutableMapOf<String, Entry>()

    /** Test hook: the paths that answer HTTP 503, as a server that is down does. */
    val down: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** A product of the game's catalogue and its type, as /sdk/api/product lists it. */
    fun addProduct(id: String, type: Int) = synchronized(this) { products[id] = type }

    /** The order's state: "created", "paid" (verified) or "notified" (the client delivered it); null when unknown. */
    fun orderState(sn: String): String? = synchronized(this) {
        orders[sn]?.let { if (it.notified) "notified" else if (it.tran != null) "paid" else "created" }
    }

    fun stop() = http.stop(0)

    private class Refused(message: String) : Exception(message)

    private fun refuse(message: String): Nothing = throw Refused(message)

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun decode(text: String?) = runCatching { String(Base64.getDecoder().decode(text)) }.getOrNull()

    /** The signed data form: 2 characters (the sign's) before the encoded fields. */
    private fun signed(p: JsonObject, vararg fields: Any?) =
        (p.str("sign") ?: "").take(2) + encode(fields.joinToString("_^"))

    private fun uid(p: JsonObject) = p.str("uid")?.takeIf { it.isNotEmpty() } ?: refuse("not logged in")

    private fun handle(ex: HttpExchange): Unit = synchronized(this) {
        val path = ex.requestURI.path
        val bytes = ex.requestBody.readBytes()
        if (path in down) return reply(ex, 503, ByteArray(0))
        // A user's data file: a PUT stores it, a GET reads it back.
        if (path.startsWith(DATA_PATH)) {
            when (ex.requestMethod) {
                "PUT" -> {
                    files[path] = bytes
                    reply(ex, 200, ByteArray(0))
                }
                else -> files[path]?.let { reply(ex, 200, it) } ?: reply(ex, 404, ByteArray(0))
            }
            return
        }
        // A JSON object posted, or (the remote log) sent as ?x=<URL-safe Base64 of it>.
        val p = runCatching {
            val text = if (ex.requestMethod == "GET") {
                String(Base64.getUrlDecoder().decode(ex.requestURI.rawQuery.substringAfter("x=")))
            } else {
                bytes.decodeToString()
            }
            Json.parseToJsonElement(text).jsonObject
        }.getOrNull() ?: return reply(ex, 400, ByteArray(0))
        val answer = try {
            val content = route(path, p) ?: return reply(ex, 404, ByteArray(0))
            buildJsonObject { put("code", 0); put("msg", "ok"); put("content", content) }
        } catch (e: Refused) {
            buildJsonObject { put("code", 1); put("msg", e.message) }
        }
        log += path to p
        if (path == "/flowapp/event") println("Server: $path ${p.str("event")} ${p["data"]}")
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply(ex, 200, answer.toString().toByteArray())
    }

    /** The content of the path's answer; null for a path this server does not have. */
    private fun route(path: String, p: JsonObject): JsonElement? = when (path) {
        "/flowsdk/start", "/flowsdk/event", "/flowsdk/ad", "/flowapp/event" -> JsonObject(emptyMap())
        // This server whitelists no device.
        "/sdk/api/checkWhiteDevice" -> buildJsonObject { put("result", "") }
        "/sdk/user/login" -> {
            val did = p.str("did") ?: refuse("no did")
            buildJsonObject { put("token", users.getOrPut(did) { "d:" + UUID.randomUUID().toString().replace("-", "") }) }
        }
        "/sdk/api/product" -> buildJsonArray {
            products.forEach { (id, type) -> addJsonObject { put("id", id); put("type", type) } }
        }
        "/sdk/api/order" -> order(p)
        "/sdk/api/response/100" -> verify(p)
        "/sdk/api/modNotify" -> {
            val order = orders[p.str("order_sn")] ?: refuse("no order")
            order.notified = true
            JsonObject(emptyMap())
        }
        "/sdk/user/inviteInfo" -> inviteInfo(p)
        "/sdk/user/bind" -> bind(p)
        "/sdk/user/getInvites" -> {
            val uid = uid(p)
            val name = p.str("name") ?: "default"
            val count = invitedBy.values.count { it.inviter == uid && it.name == name }
            buildJsonObject { put("data", signed(p, uid, count, p.str("time"))) }
        }
        "/sdk/user/validInvite" -> {
            val uid = uid(p)
            if (uid !in invitedBy || !rewarded.add(uid)) refuse("no invite to reward")
            JsonObject(emptyMap())
        }
        "/sdk/user/dataUrl" -> buildJsonObject { put("url", url + DATA_PATH + URLEncoder.encode(uid(p), "UTF-8")) }
        "/sdk/lb/user" -> {
            val uid = uid(p)
            val entry = board.getOrPut(uid) { Entry(uid) }
            p.str("name")?.let { entry.name = it }
            p.str("photo")?.let { entry.photo = it }
            p.str("score")?.let {
                entry.score = it.toInt()
                entry.count = p.str("count")?.toInt() ?: (entry.count + 1)
                entry.time = System.nanoTime()
            }
            JsonObject(emptyMap())
        }
        "/sdk/lb/query" -> ranking(uid(p), p.str("up").toBoolean(), p.str("size")?.toIntOrNull())
        else -> null
    }

    /**
     * The ranking by score (an equal score: who took it first ranks higher): the caller's rank (0 when
     * it has no score) and a list of entries: the caller's own with the [size] (the query options'
     * "size"; all when absent) next above it when [up], else next below it.
     */
    private fun ranking(uid: String, up: Boolean, size: Int?): JsonElement {
        val ranked = board.values.filter { it.score != null }.sortedWith(compareBy({ -it.score!! }, { it.time }))
        val rank = ranked.indexOfFirst { it.uid == uid } + 1
        val own = if (rank == 0) 0 else 1
        val list = when {
            up -> ranked.take(if (rank == 0) ranked.size else rank).takeLast((size ?: ranked.size) + own)
            rank == 0 -> emptyList()
            else -> ranked.drop(rank - 1).take((size ?: ranked.size) + own)
        }
        return buildJsonObject {
            put("rank", rank)
            put("list", buildJsonArray {
                list.forEach { e ->
                    addJsonObject {
                        put("rank", ranked.indexOf(e) + 1)
                        put("uid", e.uid)
                        put("name", e.name)
                        put("photo", e.photo)
                        put("score", e.score)
                    }
                }
            })
        }
    }

    private fun order(p: JsonObject): JsonElement {
        val productId = p.str("product_id") ?: ""
        val type = products[productId] ?: refuse("no product $productId")
        val order = newOrder(productId, type, p.str("ext") ?: "")
        return buildJsonObject { put("order_sn", order.sn); put("product_type", order.sn.take(2)) }
    }

    private fun newOrder(productId: String, type: Int, ext: String) =
        Order(ORDER_PREFIX + orderCount.incrementAndGet().toString().padStart(8, '0'), productId, type, ext).also { orders[it.sn] = it }

    /**
     * Checks a purchase against its order (or, without order_sn, the order its store transaction paid,
     * else a new one): data carries "<prefix>,<transaction id>,<app key>". Status 2 = paid and not yet
     * delivered, 1 = already delivered (modNotify), 0 = invalid.
     */
    private fun verify(p: JsonObject): JsonElement {
        val productId = p.str("product_id") ?: ""
        val tran = decode(p.str("data"))?.split(",")?.getOrNull(1) ?: refuse("no transaction")
        val sn = p.str("order_sn")
        val order = if (sn != null) orders[sn] else orders.values.find { it.tran == tran }
            ?: products[productId]?.let { newOrder(productId, it, "") }
        // A store transaction pays one order, and an order is paid by one transaction.
        val valid = order != null && order.productId == productId && (order.tran ?: tran) == tran &&
            orders.values.none { it !== order && it.tran == tran }
        if (valid) order!!.tran = tran
        val status = if (!valid) 0 else if (order!!.notified) 1 else 2
        return buildJsonObject {
            put("data", signed(p, order?.type ?: 0, status, p.str("time")))
            put("has_notify_url", false)
            put("ext", order?.ext ?: "")
            put("order_sn", order?.sn ?: "")
        }
    }

    /** A new invite: text "" and a link whose query carries the install's conversion fields. */
    private fun inviteInfo(p: JsonObject): JsonElement {
        val type = p.str("type") ?: ""
        val invite = Invite(uid(p), p.str("name") ?: "default")
        val code = "i" + (invites.size + 1)
        invites[code] = invite
        if (type !in socialTypes) socialTypes += type
        fun q(v: String) = URLEncoder.encode(v, "UTF-8")
        val link = "$url/invite?media_source=${q(type)}&campaign=$code" +
            "&af_sub1=${q("${socialTypes.indexOf(type) + 1}+${invite.inviter}")}&af_sub2=${q(p.str("ext") ?: "")}"
        return buildJsonObject { put("data", "_^$link") }
    }

    /** Binds the user to the invite named by the install's campaign: data = "campaign,channel,source,device id". */
    private fun bind(p: JsonObject): JsonElement {
        val uid = uid(p)
        val campaign = decode(p.str("data"))?.split(",")?.firstOrNull()
        val invite = invites[campaign] ?: refuse("no invite $campaign")
        if (invite.inviter == uid) refuse("own invite")
        invitedBy.getOrPut(uid) { invite }
        return JsonObject(emptyMap())
    }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        /** The 2 characters that begin an order_sn: the order's product type for the client. */
        private const val ORDER_PREFIX = "gp"

        private const val DATA_PATH = "/data/"

        /** Order numbers are never used twice, not even by another instance (a device keeps the ones it saw). */
        private val orderCount = java.util.concurrent.atomic.AtomicInteger()

        @JvmStatic
        fun start(): GameServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return GameServer(http).also { server ->
                http.createContext("/") { ex ->
                    try {
                        server.handle(ex)
                    } catch (t: Throwable) {
                        runCatching { server.reply(ex, 500, t.toString().toByteArray()) }
                    }
                }
                http.start()
            }
        }
    }
}
