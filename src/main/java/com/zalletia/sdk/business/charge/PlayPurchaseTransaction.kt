/*
 * Wraps one Google Play Billing purchase as a ChargeTransaction. The product id and order id come
 * from the Purchase, and the order serial, price and currency come from ChargeExtra. buildParams
 * assembles the purchase token, signature, price and package name for the request. execute
 * finishes the purchase on the billing client, and the state set beforehand through setState picks
 * which call runs. Failures of that call are only reported through ErrorReporter.
 */
package com.zalletia.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.DualString
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter

/**
 * Google Play Billing 充值事务。
 *
 * - 构造时持有 BillingClient + 当前 Purchase + ChargeExtra
 * - execute() 根据购买状态调用 acknowledge 或 consume
 */
class PlayPurchaseTransaction(
    private val mBillingClient: BillingClient,
    private val purchase: Purchase,
    private val ext: ChargeExtra
) : ChargeTransaction() {

    override val orderSn: String?
        get() = ext.orderSn

    /**
     * Resolution order: the first two characters of orderSn when it is longer than two characters,
     * then ext.productType, then the device uid key.
     */
    override val productType: String
        get() {
            // Example: orderSn "AB123" gives "AB". An orderSn of exactly "AB" is not longer than
            // two characters, so it falls through to ext.productType.
            val orderSn = ext.orderSn
            if (!orderSn.isNullOrEmpty() && orderSn.length > 2)
                return orderSn.substring(0, 2)

            val pt = ext.productType
            if (!pt.isNullOrEmpty())
                return pt

            return StorageKeys.deviceUidKey
        }

    /**
     * Uses only the first product id of the purchase.
     */
    override val productId: String
        get() = purchase.products[0]

    override val orderId: String
        get() = purchase.orderId

    override fun buildParams(products: ProductCatalog): Map<String, Any> {
        val productId = productId

        // 价格/币种：优先用调用方提供的，其次用本地存储的，最后用空字符串
        val product = products.getLocale(productId)
        // An empty ext value is treated like null. Example: ext.money "" with stored locale
        // ("4.99","USD") gives "4.99". With nothing stored, the result is "".
        val money = ext.money.takeIf { !it.isNullOrEmpty() } ?: product?.first ?: ""
        val currency = ext.currency.takeIf { !it.isNullOrEmpty() } ?: product?.second ?: ""

        // Comma-joined prefix, Play order id and app key, sent wrapped in DualString.
        val dataText =
            "${StorageKeys.tranNonePrefix},${purchase.orderId},${AppContext.adUnitConfig.appKey}"
        var params = mutableMapOf<String, Any>(
            "purchase_token" to purchase.purchaseToken,
            "purchase_signature" to purchase.signature,
            "product_id" to productId,
            "data" to DualString(dataText),
            "money" to money,
            "currency" to currency,
            "package_name" to ActivityHolder.applicationContext!!.packageName
        )

        // Without an order serial, the request carries v=3 in place of order_sn.
        if(ext.orderSn.isNullOrEmpty()){
            params["v"] = "3"
        }else{
            params.put("order_sn", ext.orderSn!!)
        }
        return params
    }

    override fun execute() {
        when (state.value) {
            // Both the acknowledged and consumed states take the acknowledge call.
            ProductCatalog.STATE_ACKNOWLEDGED, ProductCatalog.STATE_CONSUMED -> {
                val ackListener = AcknowledgePurchaseResponseListener(::onAcknowledged)
                mBillingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build(), ackListener
                )
            }

            else -> {
                // 其他状态尝试消耗
                mBillingClient.consumeAsync(
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build(), ::onConsumed
                )
            }
        }
    }
    /**
     * Only a non-OK result is reported; success has no follow-up.
     */
    private fun onConsumed(res: BillingResult, purchaseToken: String) {
        if (res.responseCode != BillingResponseCode.OK) {
            val err = "code:${res.responseCode},msg:${res.debugMessage}"
            ErrorReporter.report(ErrorReport(
                code = "Charge_transaction_finish_error",
                desc = err
            )
            )
        }
    }

    /**
     * Unlike onConsumed, this report also includes the order serial.
     */
    private fun onAcknowledged(res: BillingResult) {

        if (res.responseCode != BillingResponseCode.OK) {
            val err = "code:${res.responseCode},msg:${res.debugMessage},orderSn:${ext.orderSn}"
            ErrorReporter.report(ErrorReport(
                code = "Charge_transaction_finish_error",
                desc = err
            ))
        }
    }
}
