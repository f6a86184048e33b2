package com.zalletia.sdk.business.charge

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.logger.SdkLogger

/**
 * The Play Billing side of charge: the connection (which sets the charge status and answers ChargeCan),
 * product queries, the billing flow and the purchases the store hands back.
 */
class ChargeHelper(private val manager: ChargeManager) : BillingClientStateListener {
    companion object {
        private val logger = SdkLogger(ChargeHelper::class)
    }

    private val client: BillingClient by lazy {
        BillingClient.newBuilder(ActivityHolder.applicationContext!!)
            .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
            .enablePendingPurchases()
            .build()
    }

    /** The charge call whose billing flow is open; the store's next purchase update belongs to it. */
    private var flow: ChargeFlow? = null

    fun start() {
        logger.log { "billing connect" }
        AppContext.setChargeStatus(2)
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        logger.log { "onBillingSetupFinished,code=${result.responseCode}" }
        if (result.responseCode == BillingResponseCode.OK) {
            AppContext.setChargeStatus(1)
            EventDispatcher.dispatch(EventType.ChargeCan.ordinal, 1, TextKey.Success.ordinal)
        } else {
            ErrorReporter.report(ErrorReport("Charge_billing_setup_fail", describe(result)))
            AppContext.setChargeStatus(0)
            EventDispatcher.dispatch(EventType.ChargeCan.ordinal, 0, TextKey.ChargeNotSupport.ordinal)
        }
    }

    /** Charge waits again (status 2) until the connection is back. */
    override fun onBillingServiceDisconnected() {
        logger.log { "onBillingServiceDisconnected" }
        AppContext.setChargeStatus(2)
        EventDispatcher.reset(EventType.ChargeCan.ordinal)
        client.startConnection(this)
    }

    /**
     * Hands the callback id a map of product id to product for the ids the store knows, or null when
     * the query fails.
     */
    fun queryProducts(ids: List<String>, id: Int) {
        val products = ids.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, list ->
            if (result.responseCode != BillingResponseCode.OK) {
                ErrorReporter.report(ErrorReport("Charge_products_fail", describe(result)))
                EventDispatcher.dispatch<Map<String, PlatformProduct>?>(id, null)
                return@queryProductDetailsAsync
            }
            val map = list.mapNotNull(::toProduct).associateBy { it.id }
            EventDispatcher.dispatch<Map<String, PlatformProduct>?>(id, map)
        }
    }

    /** A product without a one-time offer is not sold here and is left out. */
    private fun toProduct(details: ProductDetails): PlatformProduct? {
        val offer = details.oneTimePurchaseOfferDetails ?: return null
        return PlatformProduct(
            details.productId,
            details.title,
            offer.formattedPrice,
            formatPrice(offer.priceAmountMicros),
            offer.priceCurrencyCode,
            details
        )
    }

    /**
     * Opens the billing flow, on the main thread as the store wants, for the product of [flow]'s order;
     * [ext] goes with the purchase.
     */
    fun launch(flow: ChargeFlow, product: PlatformProduct, ext: ChargeExtra) {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.platformData as ProductDetails)
            .build()
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(ext.encode())
            .build()
        TaskExecutor.runOnUi {
            this.flow = flow
            val result = client.launchBillingFlow(ActivityHolder.activity!!, params)
            if (result.responseCode != BillingResponseCode.OK) {
                this.flow = null
                ErrorReporter.report(ErrorReport("Charge_billing_flow_fail", describe(result)))
                flow.fail(TextKey.ChargeTransactionFail)
            }
        }
    }

    /**
     * Paid purchases go on as transactions, to the open charge call if there is one. Otherwise the call
     * hears why nothing was paid.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        logger.log { "onPurchasesUpdated,code=${result.responseCode},purchases=${purchases?.size}" }
        val flow = this.flow
        this.flow = null
        if (result.responseCode != BillingResponseCode.OK) {
            flow?.fail(
                when (result.responseCode) {
                    BillingResponseCode.USER_CANCELED -> TextKey.ChargeTransactionCancel
                    BillingResponseCode.ITEM_ALREADY_OWNED -> TextKey.ChargeTranscationOwned
                    else -> TextKey.ChargeTransactionFail
                }
            )
            return
        }
        val list = purchases.orEmpty()
        val trans = transactionsOf(list)
        when {
            trans.isEmpty() && list.isNotEmpty() -> flow?.fail(TextKey.ChargeTransactionPending)
            trans.isEmpty() -> flow?.fail(TextKey.ChargeTransactionFail)
            flow != null -> flow.purchased(trans)
            else -> EventDispatcher.dispatch(
                EventType.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(null, trans)
            )
        }
    }

    /** Owned purchases not yet acknowledged or consumed go through the transactions path, answering [event]. */
    fun recover(event: Int) {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                ErrorReporter.report(ErrorReport("Charge_recover_fail", describe(result)))
                EventDispatcher.dispatch(event, 0, TextKey.ChargeTransactionFail.ordinal)
                return@queryPurchasesAsync
            }
            val trans = transactionsOf(purchases.filter { !it.isAcknowledged })
            logger.log { "recover,owned=${purchases.size},trans=${trans.size}" }
            EventDispatcher.dispatch(
                EventType.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(event, trans)
            )
        }
    }

    /** Only paid purchases become transactions; pending ones come back through a later update. */
    private fun transactionsOf(purchases: List<Purchase>): List<ChargeTransaction> =
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map {
            PlayPurchaseTransaction(client, it, ChargeExtra.parse(it.accountIdentifiers?.obfuscatedAccountId))
        }

    private fun describe(result: BillingResult) = "code:${result.responseCode},msg:${result.debugMessage}"
}
