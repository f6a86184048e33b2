/*
 * Routes the SDK's charge events to handlers and sets the order in which they run: setting the
 * callback comes after login, and charge and recovery come after the callback is set. The first
 * successful set-callback starts the helper, fetches product types, loads product locales and
 * starts the notify server. Every set-callback then requests a silent recovery. Incoming
 * transaction lists are typed from productStore, and one-time products are filtered on the
 * executor against a stored per-order flag before reaching transactionHandler. onChargeFinished
 * writes that flag.
 */
package com.zalletia.sdk.business.charge

import com.zalletia.sdk.Zalletia_ChargeOptions
import com.zalletia.sdk.Zalletia_DataCharge
import com.zalletia.sdk.Zalletia_DataChargeProduct
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.chargeOnceKey
import com.zalletia.sdk.business.eventHookLoading
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.event.SimpleEvent
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.executor.TaskQueue
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.storage.LocalStorage

class ChargeManager :
    EventHandler {
    companion object {
        private val logger = SdkLogger(ChargeManager::class)
        /**
         * order_sn is the primary key, so the table holds at most one status row per order.
         */
        const val TABLE_NOTIFY_RECORD = "notify_record"
    }

    /**
     * Set only when initProductLocales, called with a null event, gets non-null products. Until
     * then, each start() call queries again.
     */
    private var started = false
    /**
     * Makes the helper start, the product fetch and the notify server start happen once, however
     * often set-callback fires.
     */
    private var observing = false

    /**
     * Property initializers run in declaration order, so transactionHandler, cache and
     * productStore are still unset while ChargeHelper's constructor runs.
     */
    val chargeHelper = ChargeHelper(this)

    /**
     * Obtained on first use, so no "charge" queue exists until a task needs one.
     */
    val executor: TaskQueue by lazy {
        TaskExecutor.obtain("charge")
    }

    /**
     * The table is created on first access, not when the manager is built.
     */
    val storage by lazy {
        LocalStorage(
            "charge", mutableListOf(
                "create table if not exists $TABLE_NOTIFY_RECORD(order_sn text primary key,status integer)"
            )
        )
    }

    val transactionHandler = ChargeTransactionHandler(this)

    val cache = ChargeNotifier(this)

    val productStore = ProductCatalog()

    /**
     * A null callEvent means no caller is waiting for a reply. toString logs only the transaction
     * count.
     */
    data class ChargeTransactionsData(
        val callEvent: Int?,
        val trans: List<ChargeTransaction>
    ) {
        override fun toString(): String {
            return "callEvent=$callEvent,trans=${trans.size}"
        }
    }

    override fun getEventDefinitions(): List<EventDefinition<*>> {
        return emptyList()
    }

    /**
     * The ids passed to after() are the events each handler is ordered behind. ChargeBonus,
     * ChargeTransactions and ChargeFinished have no such ordering.
     */
    override fun createEventHandlers(): List<Event<*, *>> {
        return listOf(
            SimpleEvent(EventType.ChargeSetCallback.ordinal, ::onChargeSetCallback)
                .after(EventType.Login.ordinal),
            EventBinding(
                EventType.Charge.ordinal, ::callCharge, ::eventHookLoading
            )
                .after(EventType.ChargeSetCallback.ordinal),
            EventBinding(
                EventType.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent
            )
                .after(EventType.ChargeSetCallback.ordinal, EventType.ChargeCan.ordinal),
            EventBinding(
                EventType.ChargeRecovery.ordinal, ::callChargeRecovery, ::eventHookLoading
            )
                .after(EventType.ChargeSetCallback.ordinal),
            EventBinding(EventType.ChargeBonus.ordinal, ::callChargeBonus),
            EventBinding(
                EventType.ChargeProducts.ordinal,
                ::callChargeProducts
            ).after(EventType.Init.ordinal),
            SimpleEvent(
                EventType.ChargeTransactions.ordinal,
                ::onChargeTransactions
            ),
            SimpleEvent(
                EventType.ChargeFinished.ordinal,
                ::onChargeFinished
            )
        )
    }

    /**
     * Queries locales only when charge status is 1 and at least one product of type 0 is known.
     * Otherwise it returns without setting started, so a later call can try again.
     */
    private fun start() {
        if (this.started) {
            return
        }
        logger.log { "initProductLocales start" }
        val plfIds = productStore.listIdsByType(0)
        if (AppContext.chargeStatus() == 1 && plfIds.isNotEmpty()) {
            initProductLocales(plfIds, null)
        }
    }

    /**
     * The registered callback id is handed to queryProducts, which delivers the results to it.
     * Every returned product's locale is saved. A non-null event gets the products forwarded, even
     * when they are null.
     */
    fun initProductLocales(list: List<String>, event: Int?) {
        val id = EventDispatcher
            .register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
                if (products != null) {
                    for (entry in products.entries) {
                        this.productStore.saveLocale(entry.value)
                    }
                    if (event == null) {
                        this.started = true
                    }
                }
                if (event != null) {
                    EventDispatcher.dispatch(event, products, true)
                }
            }
        this.chargeHelper.queryProducts(list, id)
    }

    private fun onChargeSetCallback(
        event: Int,
        data: ((Int, String, Zalletia_DataCharge) -> Unit),
        ctx: EventHandlerContext
    ) {
        logger.log { "onChargeSetCallback" }
        // Returning here leaves observing false and the callback unset, so the next set-callback
        // after login still does the one-time startup.
        if (!AppContext.loginSession.isLoggedIn()) {
            logger.log { "don't start because login fail" }
            return
        }
        // Overwritten on every call, so the most recent callback receives charge results.
        AppContext.chargeCallback.value = data
        if (!observing) {
            observing = true
            this.chargeHelper.start()
            // Product types can arrive after the start() below has run with none. Storing them and
            // calling start() again lets type-0 products get their locales.
            ProductFetcher(this)
                .fetchProducts(
                    Int.MAX_VALUE,
                    { types: Map<String, Int>? ->
                        if (!types.isNullOrEmpty()) {
                            this.productStore.updateProductTypes(types)
                            start()
                        }
                    })
            start()
            this.cache.startNotifyServer()
        }
        // Requested on every set-callback, not only the first.
        EventDispatcher.request(
            EventType.ChargeRecoverySilent.ordinal, Unit
        ) { ret: Int, msg: String, _: Any? ->
            logger.log { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
        }
    }

    /**
     * Example: status 0 replies "not supported" at once. Status 2 waits for ChargeCan and
     * rechecks, starting the flow only if the status is now 1. Any other value starts ChargeFlow
     * immediately.
     */
    private fun callCharge(
        event: Int,
        data: Zalletia_ChargeOptions,
        ctx: EventHandlerContext
    ) {
        // 0: charge not supported, 2: not ready yet
        when (AppContext.chargeStatus()) {
            0 -> {
                ErrorReporter.report(ErrorReport("charge not support"))
                EventDispatcher.dispatch(event, 0, TextKey.ChargeNotSupport.ordinal)
            }

            2 -> {
                ErrorReporter.report(ErrorReport("charge not ready"))
                //等待就绪
                EventDispatcher.request(EventType.ChargeCan.ordinal, Unit) { _: Int, _: String, _: Any? ->
                    if (AppContext.chargeStatus() == 1) {
                        ChargeFlow(this)
                            .start(data)
                    } else {
                        EventDispatcher.dispatch(event, 0, TextKey.ChargeNotSupport.ordinal)
                    }
                }
            }

            else -> {
                logger.log { "charge start" }
                ChargeFlow(this)
                    .start(data)
            }
        }
    }

    /**
     * Unlike callChargeRecovery, this does no status check. It relies on being ordered after
     * ChargeCan.
     */
    private fun callChargeRecoverySilent(
        event: Int, data: Unit, ctx: EventHandlerContext
    ) {
        logger.log { "callChargeRecoverySilent start" }
        this.chargeHelper.recover(event)
        ChargeSync()
            .sync()
    }

    private fun callChargeRecovery(event: Int, data: Unit, ctx: EventHandlerContext) {
        // Only status 1 proceeds. A not-supported reply goes back to the caller's event.
        if (AppContext.chargeStatus() != 1) {
            EventDispatcher.dispatch(event, 0, TextKey.ChargeNotSupport.ordinal)
            return
        }
        logger.log { "chargeRecovery start" }
        this.chargeHelper.recover(event)
        ChargeSync()
            .sync()
    }

    private fun callChargeBonus(event: Int, data: Any?, ctx: EventHandlerContext) {
        ChargeSync()
            .syncBonus(cache)
    }

    /**
     * The reply keeps the caller's id order and drops ids the platform did not return. Example:
     * requesting [a, b, c] when only a and c come back yields [a, c].
     */
    private fun callChargeProducts(
        event: Int,
        data: List<String>,
        ctx: EventHandlerContext
    ) {
        if (AppContext.chargeStatus() != 1) {
            logger.log(msg = { "callChargeProducts not ready" })
            EventDispatcher.dispatch(event, 0, TextKey.ChargeNotSupport.ordinal)
            return
        }
        val id = ctx.dispatcher.register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            logger.log { "callChargeProducts platformProducts=$products" }
            // The failure is dispatched on the ChargeProducts id rather than on the incoming event
            // value.
            if (products == null) {
                EventDispatcher.dispatch(
                    EventType.ChargeProducts.ordinal, 0, TextKey.ChargeProductFail.ordinal
                )
                return@register
            }
            // Each product's locale is cached as a side effect of the mapping, so productStore is
            // refreshed even if no requested id matches.
            val transformed = products.mapValues {
                //保存缓存
                this.productStore.saveLocale(it.value)
                Zalletia_DataChargeProduct(it.value.id, it.value.num, it.value.currency, it.value.name)
            }
            val reqOrder = data.mapNotNull {
                transformed[it]
            }
            EventDispatcher.dispatch(
                EventType.ChargeProducts.ordinal, 1, TextKey.Success.ordinal, reqOrder
            )
        }
        logger.log { "callChargeProducts start" }
        this.chargeHelper.queryProducts(data, id)
    }

    private fun onChargeTransactions(
        event: Int,
        data: ChargeTransactionsData,
        ctx: EventHandlerContext
    ) {
        logger.log { "onChargeTransactions,data=$data" }
        // Reset before any early return, so the event is cleared even when the list is empty.
        ctx.dispatcher.reset(event)
        if (data.trans.isEmpty()) {
            data.callEvent?.run {
                EventDispatcher.dispatch(this, 1, TextKey.Success.ordinal)
            }
            return
        }
        val onceSet = mutableSetOf<String>()
        //赋值平台商品
        for (t in data.trans) {
            // Transactions whose product has no known type keep their state and are never checked
            // as one-time.
            val type = this.productStore.getTypeId(t.productId)
            if (type != null) {
                t.setState(type)
                // onceSet is keyed by product id, so every transaction of that product is checked
                // below, acknowledged or not.
                if (t.isAcknowledged) {
                    onceSet.add(t.productId)
                }
            }
        }
        // One-time products are checked against the stored "already delivered" flag, except for
        // ChargeRecovery calls, which always go straight to the transaction handler with every transaction.
        if (onceSet.isNotEmpty() && data.callEvent != EventType.ChargeRecovery.ordinal) {
            // The executor posts the filtered list to this id. An empty list means everything was
            // already delivered, so the caller just gets success.
            val id = ctx.dispatcher.register { _: Int, remaining: List<ChargeTransaction>, _: EventHandlerContext ->
                if (remaining.isEmpty()) {
                    if (data.callEvent != null) {
                        EventDispatcher.dispatch(data.callEvent, 1, TextKey.Success.ordinal)
                    }
                } else {
                    this.transactionHandler.handleTransactions(remaining, data.callEvent)
                }
            }
            this.executor.execute {
                val trans = arrayListOf<ChargeTransaction>()
                for (t in data.trans) {
                    if (onceSet.contains(t.productId)) {
                        // getInstance() is force-unwrapped, so this throws if no default
                        // LocalStorage exists. The key is per order, written by onChargeFinished.
                        if (!LocalStorage.getInstance()!!.getBoolean(StorageKeys.chargeOnceKey(t.orderId))) {
                            logger.log { "onChargeTransactions,no filter-${t.orderId}" }
                            trans.add(t)
                        } else {
                            //一次性商品已经刷新过
                            ErrorReporter.report(
                                ErrorReport(
                                    "onChargeTransactions_filter_once",
                                    t.orderId
                                )
                            )
                            // Already-flagged orders are reported and run through execute()
                            // instead of being delivered again.
                            t.execute()
                        }
                    } else {
                        trans.add(t)
                    }
                }
                // Runs on the charge queue. The reply is dispatched to the registered id, not to
                // the original event.
                EventDispatcher.dispatch(id, trans)
            }
        } else {
            // The path for ChargeRecovery and for lists with no acknowledged typed products: every
            // transaction goes to the handler unchanged.
            this.transactionHandler.handleTransactions(data.trans, data.callEvent)
        }
    }

    /**
     * finishOrder returns the matching notify entry, or null. The once-flag is written only for
     * acknowledged entries, and onChargeTransactions reads it to skip orders it has already
     * delivered.
     */
    private fun onChargeFinished(event: Int, data: String, ctx: EventHandlerContext) {
        logger.log { "onChargeFinished,order_sn=$data" }
        ctx.dispatcher.reset(event)
        val chargeNotify = cache.finishOrder(data)
        if (chargeNotify != null && chargeNotify.isAcknowledged) {
            logger.log { "onChargeFinished,set once-${chargeNotify.orderId}" }
            LocalStorage.getInstance()!!
                .putBoolean(StorageKeys.chargeOnceKey(chargeNotify.orderId), true)
        }
    }
}
