package com.zalletia.sdk.business.charge

import com.zalletia.sdk.Zalletia_ChargeOptions
import com.zalletia.sdk.Zalletia_DataCharge
import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.util.JsonUtil

/**
 * One charge call: the product from the store, the order from the server, then the billing flow. The
 * Charge event is answered once: by a failure here (its data the charge, which Zalletia_SDK.charge hands
 * the charge callback), or by the transactions of the purchase.
 */
class ChargeFlow(private val manager: ChargeManager) {
    companion object {
        private val logger = SdkLogger(ChargeFlow::class)
        private const val ORDER_PATH = "/sdk/api/order"

        /** The charge as the game hears of it when [options] was not paid. */
        fun unpaid(options: Zalletia_ChargeOptions, orderSn: String = "") =
            Zalletia_DataCharge(orderSn, options.consumeExt ?: "", options.productId, 0, 0L, false)
    }

    private val flag = EventFlag(EventType.Charge.ordinal)
    private lateinit var options: Zalletia_ChargeOptions
    private var orderSn = ""

    fun start(options: Zalletia_ChargeOptions) {
        this.options = options
        if (options.productId.isEmpty()) {
            fail(TextKey.ChargeParamsError)
            return
        }
        val id = EventDispatcher.register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            val product = products?.get(options.productId)
            if (product == null) {
                fail(if (products == null) TextKey.ChargeProductFail else TextKey.ChargeProductError)
            } else {
                order(product)
            }
        }
        manager.chargeHelper.queryProducts(listOf(options.productId), id)
    }

    private fun order(product: PlatformProduct) {
        val params = mapOf(
            "product_id" to product.id,
            "ext" to (options.consumeExt ?: ""),
            "money" to product.num,
            "currency" to product.currency
        )
        ApiClient.request(HttpRequest("POST", AppContext.sdkUrl(ORDER_PATH)), params, 4) { err, rsp, _ ->
            val content = if (err == null) JsonUtil.getObject(rsp!!.jsonBody()!!, "content") else null
            val sn = content?.let { JsonUtil.getString(it, "order_sn") }
            if (content == null || sn.isNullOrEmpty()) {
                ErrorReporter.report(ErrorReport("Charge_order_fail", "product=${product.id},err=$err"))
                fail(TextKey.ChargeOrderFail)
                return@request
            }
            orderSn = sn
            val ext = ChargeExtra(sn, JsonUtil.getString(content, "product_type"), product.num, product.currency)
            logger.log { "order,order_sn=$sn,product=${product.id}" }
            manager.chargeHelper.launch(this, product, ext)
        }
    }

    /** The purchase was paid: its transactions go on to be verified and answer the Charge event. */
    fun purchased(trans: List<ChargeTransaction>) {
        val callEvent = if (flag.dispatched.compareAndSet(false, true)) flag.callEvent else null
        EventDispatcher.dispatch(
            EventType.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(callEvent, trans)
        )
    }

    fun fail(text: TextKey) {
        if (!flag.dispatched.compareAndSet(false, true)) {
            return
        }
        logger.log { "charge fail,product=${options.productId},text=$text" }
        EventDispatcher.dispatch(flag.callEvent, 0, text.ordinal, unpaid(options, orderSn))
    }
}
