/*
 * Tests purchases made through the plugin against the billing client and the local server, which
 * both know p1 and p2 before every test. start inits, logs in and sets the charge callback, then
 * waits until chargeStatus reports 1. charged reads the n-th charge callback line the game heard,
 * keeps its gp-numbered order in sn and masks it as "SN", so the expected strings stay fixed.
 * Later calls such as chargeFinish and server.orderState use sn. owned and recover query the store
 * and the recovery event directly, apart from what the game hears.
 */
package com.zalletia.sdk

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.business.chargeOnceKey
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.storage.LocalStorage
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ChargeTest : SdkTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the shared prefix of a successful p1 callback; tests either add the expires and
     * isEffect tail to it or use startsWith.
     */
    private val paid = """cc.fmax.onNativeChargeCallback([1,"Success",{"orderSn":"SN","ext":"x","productId":"p1","productType":1,"""

    @Before
    fun products() {
        // Reset before every test so that products and purchases from an earlier test are not
        // carried over.
        BillingClient.reset()
        // Prices are given in millionths of a currency unit: 990_000 is shown as "0.99", and
        // 1_234_567 below is shown as "1.23".
        BillingClient.addProduct("p1", 990_000, "USD", "Gems")
        BillingClient.addProduct("p2", 4_990_000, "USD", "No ads")
        // The server is given each product's type as a number, and that number comes back as
        // productType in the callbacks (1 for p1, 2 for p2).
        server.addProduct("p1", 1)
        server.addProduct("p2", 2)
    }

    /** init, login and chargeSetCallback, until the store is connected. */
    private fun start() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
        Zalletia_CocosPlugin.login("2")
        answer("2")
        Zalletia_CocosPlugin.chargeSetCallback()
        until { AppContext.chargeStatus() == 1 }
        // One more idle runs any main-looper work that was posted when the store connected.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun until(seconds: Int = 10, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!ok()) {
            // On timeout the message lists every line sent to the game, so the failure shows what
            // was heard.
            if (System.currentTimeMillis() > end) fail("timed out: ${Cocos2dxJavascriptJavaBridge.lines}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private var sn = ""

    /** The n-th line (from 1) that the game's charge callback heard, its order number (kept in [sn]) as SN. */
    private fun charged(n: Int, seconds: Int = 10): String {
        val lines = { Cocos2dxJavascriptJavaBridge.lines.filter { it.startsWith("cc.fmax.onNativeChargeCallback(") } }
        until(seconds) { lines().size >= n }
        val order = Regex("gp\\d+")
        // If the line holds no gp number, sn becomes empty; replace masks every match, not only
        // the first.
        sn = order.find(lines()[n - 1])?.value ?: ""
        return lines()[n - 1].replace(order, "SN")
    }

    /** The store's owned purchases, as a client of its own sees them. */
    private fun owned(): List<Purchase> {
        var list: List<Purchase>? = null
        // This is a separate client with a listener that ignores updates, so the query does not go
        // through the SDK's own client.
        val client = BillingClient.newBuilder(app).setListener { _, _ -> }.build()
        client.startConnection { }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build()) { _, p -> list = p }
        until { list != null }
        return list!!
    }

    /** Recovery's own answer (the game hears only what it delivers). */
    private fun recover(): String {
        var got: String? = null
        // The recovery's data is ignored; only ret and msg are kept, joined as for example "1
        // Success".
        EventDispatcher.request<Any?>(EventType.ChargeRecovery.ordinal, Unit) { ret, msg, _ -> got = "$ret $msg" }
        until { got != null }
        return got!!
    }

    @Test
    fun productsComeInTheOrderAskedWithLocalPricesAndAreCached() {
        start()
        BillingClient.addProduct("p3", 1_234_567, "EUR", "Chest")
        // "nosuch" is unknown to the store and is left out; the rest come back in the order asked
        // (p3, then p1), not in the order they were added.
        Zalletia_CocosPlugin.chargeProducts("""["p3","nosuch","p1"]""", "3")
        assertEquals(
            """cc.fmax.onNativeCallback(3, [1,"Success",[{"id":"p3","price":"1.23","currency":"EUR","title":"Chest"},""" +
                """{"id":"p1","price":"0.99","currency":"USD","title":"Gems"}]])""",
            answer("3")
        )
        // The local price is cached as price and currency joined by "^".
        assertEquals("1.23^EUR", LocalStorage.getInstance()!!.get(StorageKeys.productLocaleKey("p3")))
    }

    @Test
    fun notReadyWhileTheStoreIsDisconnectedAndACallWaitsForIt() {
        start()
        BillingClient.disconnect()
        // This charge is made while the store is disconnected, and charged(1) below shows that it
        // ends as "Purchase cancelled" with an order number.
        Zalletia_CocosPlugin.charge("p1", "x")
        Zalletia_CocosPlugin.chargeProducts("""["p1"]""", "3")
        // While disconnected, the product query answers 0 "Not supported" with null data.
        assertEquals("""cc.fmax.onNativeCallback(3, [0,"Not supported",null])""", answer("3"))
        assertTrue(charged(1).startsWith("""cc.fmax.onNativeChargeCallback([0,"Purchase cancelled",{"orderSn":"SN""""))
    }

    @Test
    fun unpaidChargeIsHeardAsAFailure() {
        start()
        // No purchase was approved, so the charge is heard as cancelled with productType 0, and
        // the server keeps the order in "created".
        Zalletia_CocosPlugin.charge("p1", "x")
        assertEquals(
            """cc.fmax.onNativeChargeCallback([0,"Purchase cancelled",{"orderSn":"SN","ext":"x","productId":"p1",""" +
                """"productType":0,"expires":0,"isEffect":false}])""",
            charged(1)
        )
        assertEquals("created", server.orderState(sn))
    }

    @Test
    fun paidChargesAreHeardAndFinishedByTheirType() {
        start()
        BillingClient.approveNextPurchase()
        Zalletia_CocosPlugin.charge("p1", "x")
        assertEquals("$paid\"expires\":0,\"isEffect\":false}])", charged(1))
        assertEquals("paid", server.orderState(sn))
        Zalletia_CocosPlugin.chargeFinish(sn)
        // chargeFinish on a p1 order makes the server mark it "notified" and leaves nothing owned,
        // so the purchase was consumed.
        until { server.orderState(sn) == "notified" && owned().isEmpty() }
        // A one-time product is acknowledged, not consumed, and its order is marked delivered.
        BillingClient.approveNextPurchase()
        Zalletia_CocosPlugin.charge("p2", "y")
        assertTrue(charged(2).contains("\"orderSn\":\"SN\",\"ext\":\"y\",\"productId\":\"p2\",\"productType\":2"))
        Zalletia_CocosPlugin.chargeFinish(sn)
        until { server.orderState(sn) == "notified" && owned().single().isAcknowledged }
        // The delivered p2 order is also recorded under its chargeOnceKey, which the
        // delivered-orders test below relies on.
        assertTrue(LocalStorage.getInstance()!!.getBoolean(StorageKeys.chargeOnceKey(owned().single().orderId)))
    }

    @Test
    fun recoveryHandsOwnedPurchasesOnWithSuccessBeforeInvalid() {
        start()
        // A purchase of p9, which the server does not know, makes recovery answer "0 Invalid
        // transaction".
        BillingClient.addPurchase(app, "p9")
        assertEquals("0 Invalid transaction", recover())
        BillingClient.addPurchase(app, "p9")
        BillingClient.addPurchase(app, "p1")
        Zalletia_CocosPlugin.chargeRecovery()
        assertTrue(charged(1).startsWith("""cc.fmax.onNativeChargeCallback([1,"Success",{"orderSn":"SN","ext":"","productId":"p1""""))
        // With both an invalid p9 and a valid p1 owned, the game hears p1 and recovery answers "1
        // Success", so a success wins over an invalid purchase.
        assertEquals("1 Success", recover())
    }

    @Test
    fun aServerThatIsDownLeavesTheOrderForTheRetry() {
        start()
        // The delivery endpoint fails, so the paid purchase is first heard as "Purchase delivery
        // delayed".
        server.down += "/sdk/api/response/100"
        BillingClient.approveNextPurchase()
        Zalletia_CocosPlugin.charge("p1", "x")
        assertTrue(charged(1).startsWith("""cc.fmax.onNativeChargeCallback([0,"Purchase delivery delayed",{"""))
        server.down.clear()
        // After the server is back up, a retry delivers the order; the wait is 45 s because it
        // comes from the retry.
        assertTrue(charged(2, 45).startsWith(paid))
    }

    @Test
    fun deliveredOneTimeOrdersAreNotHandedOnAgain() {
        start()
        val delivered = BillingClient.addPurchase(app, "p2")
        BillingClient.addPurchase(app, "p2")
        // Only the first p2 purchase is marked as delivered; the second one is not.
        LocalStorage.getInstance()!!.putBoolean(StorageKeys.chargeOnceKey(delivered.orderId), true)
        // A second chargeSetCallback picks up the two purchases that were added after start.
        Zalletia_CocosPlugin.chargeSetCallback()
        charged(1)
        // The delivered purchase is acknowledged without being sent to the server or the game
        // again.
        until { delivered.isAcknowledged }
        // The pause gives a late second delivery time to show up before the counts below are
        // checked.
        Thread.sleep(500)
        // Exactly one delivery report and one charge line for two owned purchases show that the
        // marked one was skipped.
        assertEquals(1, server.events.count { it.first == "/sdk/api/response/100" })
        assertEquals(1, Cocos2dxJavascriptJavaBridge.lines.count { it.startsWith("cc.fmax.onNativeChargeCallback(") })
    }

    @Test
    fun finishIsReportedAgainUntilTheServerTakesIt() {
        start()
        BillingClient.approveNextPurchase()
        Zalletia_CocosPlugin.charge("p1", "x")
        charged(1)
        server.down += "/sdk/api/modNotify"
        Zalletia_CocosPlugin.chargeFinish(sn)
        Thread.sleep(1000)
        // With modNotify down, the finish report fails and the order is still "paid" after a
        // second.
        assertEquals("paid", server.orderState(sn))
        server.down.clear()
        // Once the endpoint is back, a later report marks the order "notified" within 30 s without
        // another chargeFinish.
        until(30) { server.orderState(sn) == "notified" }
    }
}
