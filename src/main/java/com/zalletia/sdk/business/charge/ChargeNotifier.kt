/*
 * Hands verified purchases to the app's charge callback, then tells the server which orders are
 * finished, retrying until each succeeds. dispatch notifies at once for consumed transactions.
 * Otherwise it checks notify_record on the executor and skips orders already recorded.
 * recordAndNotify parks the transaction in pendingTrans and calls the callback on the UI thread.
 * finishOrder later executes and removes that transaction and queues the order for the server.
 * NotifyRetrier stores each order at status 0, posts it to modNotify and sets status 1 on success.
 * A RetryExecutor resends rows still at status 0.
 */
package com.zalletia.sdk.business.charge

import com.zalletia.sdk.Zalletia_DataCharge
import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.getLocalizedText
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.RetryCycleState
import com.zalletia.sdk.common.executor.RetryExecutor
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.executor.TaskQueue
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.storage.LocalStorage
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

class ChargeNotifier(private val manager: ChargeManager) {
    /**
     * Keyed by order_sn. recordAndNotify fills it when record is true, and finishOrder empties it.
     */
    private val pendingTrans = mutableMapOf<String, ChargeTransaction>()
    private val notifyRetrier = NotifyRetrier(manager.executor, manager.storage)

    fun startNotifyServer() {
        LOGGER.log { "startNotifyServer" }
        notifyRetrier.start()
    }

    fun dispatch(tran: ChargeTransaction, result: ChargeTransactionHandler.VerifyResult) {
        val executor = manager.executor
        val storage = manager.storage
        // The handler calls recordAndNotify only for non-null data. Dispatching null means the
        // order is not reported again.
        val event = EventDispatcher.register<Int?> { _, data, _ ->
            data?.let { recordAndNotify(tran, result, true) }
        }
        if (tran.isConsumed) {
            EventDispatcher.dispatch(event, 1, true)
        } else {
            executor.execute {
                // Runs on the manager's executor, so the callback below fires off the caller's
                // thread.
                val records = storage.queryFirst("select order_sn from notify_record where order_sn = ?", result.orderSn)
                if (records.isNullOrEmpty()) {
                    EventDispatcher.dispatch(event, 1)
                } else {
                    // Order already has a notify row: report it and, if acknowledged, set the
                    // transaction's flag instead of calling back again.
                    ErrorReporter.report(ErrorReport("ChargeVerify_client_notified", "order=${result.orderSn}"))
                    if (tran.isAcknowledged) {
                        LocalStorage.getInstance()!!.putBoolean(StorageKeys.tranNoneKey(tran.key), true)
                    }
                    EventDispatcher.dispatch(event, null)
                }
            }
        }
    }

    fun recordAndNotify(tran: ChargeTransaction, result: ChargeTransactionHandler.VerifyResult, record: Boolean) {
        // With record false, finishOrder will find no transaction and will only queue the server
        // notification.
        if (record) pendingTrans[result.orderSn] = tran
        // A missing ext becomes "" and a missing expires becomes 0.
        val charge = Zalletia_DataCharge(result.orderSn, result.ext ?: "", tran.productId, result.productType, result.expires ?: 0L, result.isEffect)
        LOGGER.log { "directNotify - $charge" }
        TaskExecutor.runOnUi {
            // Code 1 with the localised success text; if no callback is set, nothing is delivered.
            AppContext.chargeCallback.value?.invoke(1, getLocalizedText(TextKey.Success), charge)
        }
    }

    fun finishOrder(orderSn: String): ChargeTransaction? {
        val tran = pendingTrans[orderSn]
        // Returns null for an unknown or already finished order, but still queues it. Replace into
        // resets its row to status 0.
        if (tran != null) {
            tran.execute()
            pendingTrans.remove(orderSn)
        }
        notifyRetrier.enqueueOrder(orderSn)
        return tran
    }

    private class NotifyRetrier(private val workQueue: TaskQueue, private val database: LocalStorage) {
        /**
         * Retry cycles run on the same work queue with a 10-second delay.
         */
        private val retryExecutor = RetryExecutor(10.0.seconds, workQueue, this::retry)

        fun start() {
            retryExecutor.scheduleNext()
        }

        private fun retry(): RetryCycleState {
            // A null query result means DELAY. No rows means STOP. Rows mean SUSPEND until
            // notifyOrders reschedules.
            val records = database.querySql("select order_sn from notify_record where status = 0") ?: return RetryCycleState.DELAY
            if (records.isEmpty()) return RetryCycleState.STOP
            // Rows without order_sn are dropped; if all are dropped, the cycle stops.
            val orderSns = records.mapNotNull { it["order_sn"]?.toString() }
            LOGGER.log { "retry,orderSns=${orderSns.size}" }
            return if (orderSns.isNotEmpty()) {
                notifyOrders(orderSns, true)
                RetryCycleState.SUSPEND
            } else {
                RetryCycleState.STOP
            }
        }

        fun enqueueOrder(orderSn: String) {
            workQueue.execute {
                database.execSql("replace into notify_record(order_sn, status) values(?, 0)", orderSn)
                notifyOrders(listOf(orderSn), false)
            }
        }

        private fun notifyOrders(orderSns: List<String>, fromRetry: Boolean) {
            // Counts outstanding requests, so only the last response reschedules. With 3 orders,
            // the third callback takes the counter to 0.
            val undoCount = atomic(orderSns.size)
            orderSns.forEach { sn ->
                ApiClient.request(HttpRequest("POST", AppContext.sdkUrl("/sdk/api/modNotify")), mapOf("order_sn" to sn), 4) { err, _, params ->
                    val last = undoCount.decrementAndGet() == 0
                    if (err == null) {
                        // Only a successful response marks the order done. Failed ones stay at
                        // status 0 and are picked up by the next retry query.
                        database.execSql("replace into notify_record(order_sn, status) values(?, 1)", params["order_sn"])
                    }
                    // Responses to a retry batch call scheduleRetry; those for a newly queued
                    // order call scheduleNext. Both use the current delay.
                    if (last) if (fromRetry) retryExecutor.scheduleRetry(retryExecutor.delay) else retryExecutor.scheduleNext(retryExecutor.delay)
                }
            }
        }
    }

    companion object {
        private val LOGGER = SdkLogger(ChargeNotifier::class)
    }
}
