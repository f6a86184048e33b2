// Stand-in for the Play Billing Library (BillingClient and its params, results, listeners,
// ProductDetails and Purchase). The store is in memory: products come from
// BillingClient.addProduct; a billing flow ends USER_CANCELED (unpaid) unless the test's own call
// to BillingClient.approveNextPurchase came first; owned purchases are those bought or put there by
// BillingClient.addPurchase; BillingClient.disconnect drops the connections. Listeners run on the main
// thread, as in the real library.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID
import kotlin.random.Random

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    /**
     * The body is empty here; in the Play Billing Library both callbacks of this interface must be
     * implemented.
     */
    fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    )
}

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?)

class Purchase internal constructor(
    val products: List<String>,
    val orderId: String,
    val purchaseToken: String,
    val purchaseState: Int,
    val purchaseTime: Long,
    val packageName: String,
    val accountIdentifiers: AccountIdentifiers?,
    internal val productType: String
) {
    /**
     * Only PURCHASED is defined; the library also has PENDING and UNSPECIFIED_STATE, which no
     * purchase here ever has.
     */
    object PurchaseState {
        const val PURCHASED = 1
    }

    /**
     * acknowledgePurchase sets this on the very object in the owned list, so a Purchase the caller
     * already holds changes; a library Purchase is a fixed snapshot of its JSON.
     */
    @Volatile
    var isAcknowledged = false
        internal set

    val originalJson: String
        get() = JSONObject()
            .put("orderId", orderId)
            .put("packageName", packageName)
            .put("productId", products[0])
            .put("purchaseTime", purchaseTime)
            .put("purchaseState", 0)
            .put("purchaseToken", purchaseToken)
            .put("obfuscatedAccountId", accountIdentifiers?.obfuscatedAccountId)
            .put("quantity", 1)
            .put("acknowledged", isAcknowledged)
            .toString()

    /** Play signs with the app's licence key; the stand-in gives the Base64 SHA-256 of originalJson. */
    val signature: String
        get() = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(originalJson.toByteArray()), Base64.NO_WRAP
        )
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = BillingClient.ProductType.INAPP

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            /**
             * Builds with the empty default id, where the library's builder throws if the product
             * id or type was not set.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = BillingClient.ProductType.INAPP

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(checkNotNull(productDetails) { "ProductDetails is required" })
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<ProductDetailsParams>()
        private var accountId: String? = null

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

        fun setObfuscatedAccountId(id: String) = apply { accountId = id }

        fun build() = BillingFlowParams(list, accountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""

        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }

        /**
         * An unset token builds as an empty string here, where the library's builder throws.
         */
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""

        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }

        /**
         * As in AcknowledgePurchaseParams, an unset token builds as an empty string instead of
         * throwing.
         */
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing here; the library's builder records it, and its build refuses a client
         * without pending purchases enabled.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(context, checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    @Volatile
    var isReady = false
        private set

    private var stateListener: BillingClientStateListener? = null

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds, and isReady is true before the listener hears OK; the library
        // binds to the Play Store service and can report a failed setup.
        isReady = true
        stateListener = listener
        synchronized(Companion) { connected += this }
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) return post { listener.onProductDetailsResponse(disconnected(), emptyList()) }
        // The store lists what it knows in its own (the console's) order, not the order asked.
        val found = synchronized(Companion) {
            products.values.filter { d -> params.productList.any { it.productId == d.productId && it.productType == d.productType } }
        }
        post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return disconnected()
        // The activity is ignored and no purchase screen opens: the outcome comes from the owned
        // list and approveNextPurchase, and only the first product is bought.
        val product = params.productDetailsParamsList[0].productDetails
        val (result, purchases) = synchronized(Companion) {
            val paid = approved.also { approved = false }
            when {
                owned.any { it.products[0] == product.productId } ->
                    BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.") to null
                !paid -> BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.") to null
                else -> {
                    val ids = AccountIdentifiers(params.obfuscatedAccountId)
                    val purchase = newPurchase(context.packageName, product.productId, product.productType, ids)
                    owned.add(purchase)
                    BillingResult(BillingResponseCode.OK) to listOf(purchase)
                }
            }
        }
        post { listener.onPurchasesUpdated(result, purchases) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) return post { listener.onQueryPurchasesResponse(disconnected(), emptyList()) }
        val list = synchronized(Companion) { owned.filter { it.productType == params.productType } }
        post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), list) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Neither this nor consumeAsync checks isReady; the library answers SERVICE_DISCONNECTED
        // when not connected.
        val purchase = synchronized(Companion) { owned.find { it.purchaseToken == params.purchaseToken } }
        purchase?.isAcknowledged = true
        post { listener.onAcknowledgePurchaseResponse(ownedResult(purchase != null)) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = synchronized(Companion) { owned.removeAll { it.purchaseToken == params.purchaseToken } }
        post { listener.onConsumeResponse(ownedResult(removed), params.purchaseToken) }
    }

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.")

    private fun ownedResult(found: Boolean) =
        if (found) BillingResult(BillingResponseCode.OK) else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.")

    private fun post(fn: () -> Unit) {
        Handler(Looper.getMainLooper()).post(fn)
    }

    companion object {
        private val products = LinkedHashMap<String, ProductDetails>()
        private val owned = mutableListOf<Purchase>()
        private var approved = false
        private val connected = mutableSetOf<BillingClient>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** Test hook: the store offers this product at this price. */
        @JvmStatic
        fun addProduct(productId: String, priceMicros: Long, currencyCode: String, title: String) {
            val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(currencyCode) }
            val price = format.format(priceMicros / 1_000_000.0)
            val offer = ProductDetails.OneTimePurchaseOfferDetails(price, priceMicros, currencyCode)
            val details = ProductDetails(productId, ProductType.INAPP, title, title, offer)
            synchronized(this) { products[productId] = details }
        }

        /** Test hook: the user pays in the next billing flow, which then ends with a purchase. */
        @JvmStatic
        fun approveNextPurchase() = synchronized(this) {
            approved = true
        }

        /** Test hook: the user already owns this product (bought earlier, not yet consumed). */
        @JvmStatic
        fun addPurchase(context: Context, productId: String): Purchase {
            val purchase = newPurchase(context.packageName, productId, ProductType.INAPP, null)
            synchronized(this) { owned.add(purchase) }
            return purchase
        }

        private fun newPurchase(packageName: String, productId: String, type: String, ids: AccountIdentifiers?): Purchase {
            val digits = { n: Int -> (1..n).joinToString("") { "${Random.nextInt(10)}" } }
            val orderId = "GPA.${digits(4)}-${digits(4)}-${digits(4)}-${digits(5)}"
            return Purchase(
                listOf(productId), orderId, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED,
                System.currentTimeMillis(), packageName, ids, type
            )
        }

        /** Test hook, called on the main thread: the store's service drops its connections, whose listeners hear it. */
        @JvmStatic
        fun disconnect() {
            val clients = synchronized(this) { connected.toList().also { connected.clear() } }
            for (client in clients) {
                client.isReady = false
                client.stateListener?.onBillingServiceDisconnected()
            }
        }

        /** Test hook: empties the store (products, owned purchases, an approved payment). */
        @JvmStatic
        fun reset() = synchronized(this) {
            products.clear()
            owned.clear()
            approved = false
        }
    }
}
