/*
 * Verifies charge transactions with the server and keeps each unverified one until it gets a
 * definite answer. handleTransactions records each transaction by orderId in the transactions
 * table, marks it requesting and posts it to the verify path. Every response, failed or parsed,
 * goes through one EventDispatcher callback registered for the batch. A failed transaction stays
 * in the table with requesting false, and the 30-second retry timer sends it again. A verified one
 * is removed and passed to handleVerifyResult. The requesting flag, shared by all three paths,
 * stops the same order from being requested twice at once.
 */
package com.zalletia.sdk.business.charge

import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.executor.RetryCycleState
import com.zalletia.sdk.common.executor.RetryExecutor
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.util.JsonUtil
import com.zalletia.sdk.common.util.describe
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 交易处理
 * */
class ChargeTransactionHandler(
    private val manager: ChargeManager
) {
    companion object {
        private val logger = SdkLogger(ChargeTransactionHandler::class)
    }

    /**
     * Calls retry 30 seconds after each batch finishes; the first batch uses scheduleNext and
     * retry batches use scheduleRetry.
     */
    private val retryExecutor: RetryExecutor
    init {
        val delay = 30.0.toDuration(DurationUnit.SECONDS)
        retryExecutor = RetryExecutor(delay, TaskExecutor.obtain("charge"), this::retry)
    }

    /**
     * trans table
     * */
    private val transactions: MutableMap<String, TransactionState> = mutableMapOf()

    /**
     * 交易处理结果
     * */
    class VerifyResult(
        val hasNotifyUrl: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val expires: Long?,
        val isEffect: Boolean
    )

    /**
     * One entry per orderId. requesting is true while a request for it is in flight, and tran is
     * the newest object seen for that order.
     */
    class TransactionState(
        var tran: ChargeTransaction,
        var requesting: Boolean
    )

    /**
     * 处理一组交易，最终都会回调
     * */
    fun handleTransactions(trans: List<ChargeTransaction>, callEvent: Int?) {
        val newTrans = mutableListOf<ChargeTransaction>()
        for (it in trans) {
            val old = transactions[it.orderId]
            if (old != null) {
                // The newest transaction object is stored even while a request is in flight, so a
                // later retry sends it.
                old.tran = it

                if (old.requesting) {
                    //正在处理中,忽略
                } else {
                    //等待超时
                    old.requesting = true
                    // An idle entry, left by an earlier failed request, is sent now instead of
                    // waiting for the timer.
                    newTrans.add(it)
                }
            } else {
                //新交易
                transactions[it.orderId] = TransactionState(it, true)
                newTrans.add(it)
            }
        }

        // If every order already has a request in flight, the caller still gets one event, with
        // status 0 and the delay text.
        if (newTrans.isEmpty()) {
            //没有交易需要处理
            if (callEvent != null) {
                EventDispatcher.dispatch(callEvent, 0, TextKey.ChargeNotifyDelay.ordinal)
            }
            return
        }

        dispatchTransactions(newTrans, callEvent, false)
    }

    /**
     * 每30s将所有订单校验一次
     * */
    private fun retry() : RetryCycleState {
        // Collects every idle entry; entries still in flight are skipped. With none left it
        // returns STOP, otherwise it sends them with no caller event.
        val retryTrans = mutableListOf<ChargeTransaction>()
        for (it in transactions) {
            val state = it.value
            if (state.requesting) {
                //请求状态中，重试会导致重复请求
            } else {
                state.requesting = true
                retryTrans.add(state.tran)
            }
        }

        if (retryTrans.isEmpty()) {
            return RetryCycleState.STOP
        }

        logger.log { "retry,trans=${retryTrans.size}" }
        dispatchTransactions(retryTrans, null, true)
        return RetryCycleState.SUSPEND
    }

    /**
     * 异步调用
     * */
    private fun dispatchTransactions(trans: List<ChargeTransaction>, callEvent: Int?, retry: Boolean) {
        logger.log { "doHandle,response,trans=${trans.size}" }

        // Bit flags for the batch: 1 means a request failed, 2 means a verified transaction was
        // not a success, 4 means a success. For example, one failure and one success give 5, and
        // the caller is told Success.
        var resultTag = 0

        // Sized to the batch because each transaction below dispatches exactly once: on a network
        // error, on a parsed result, or from the catch. The callback treats index -1 as the last
        // response.
        val callbackId = EventDispatcher.register<Pair<ChargeTransaction, VerifyResult?>>(trans.size) { index, responseState, _ ->
            val tran = responseState.first.apply {
                logger.log { "doHandle,response,tran=${orderId}" }
            }

            val verifyResult = responseState.second
            val oldState = transactions[tran.orderId]
            if (verifyResult == null) {
                //后台服务器请求失败，下次继续
                resultTag = resultTag or 1

                if (oldState == null) {
                    // The entry may have been removed already; it is added back idle so the retry
                    // timer picks it up.
                    transactions[tran.orderId] = TransactionState(tran, false)
                } else {
                    oldState.requesting = false
                }
            } else {
                //更新订单状态
                transactions.remove(tran.orderId)

                //校验结果处理
                if(handleVerifyResult(tran, verifyResult)) {
                    resultTag = resultTag or 4
                } else {
                    resultTag = resultTag or 2
                }
            }

            if (index == -1) {
                logger.log { "doHandle,done,callEvent=$callEvent" }
                //完成
                if (callEvent != null) {
                    // Success wins over a pending retry, and a pending retry wins over an invalid
                    // result, whatever order the responses came in.
                    if (resultTag and 4 > 0) {
                        EventDispatcher.dispatch(callEvent, 1, TextKey.Success.ordinal)
                    } else if (resultTag and 1 > 0) {
                        //等待重试成功
                        EventDispatcher.dispatch(callEvent, 0, TextKey.ChargeNotifyDelay.ordinal)
                    } else {
                        //无效的交易凭证
                        EventDispatcher.dispatch(callEvent, 0, TextKey.ChargeTransactionInvalid.ordinal)
                    }
                }
                // Rescheduling happens after every batch, even if all of it succeeded; retry then
                // returns STOP when the table is empty.
                if (retry) {
                    retryExecutor.scheduleRetry(retryExecutor.delay)
                } else {
                    retryExecutor.scheduleNext(retryExecutor.delay)
                }
            }
        }

        for (it in trans) {
            val verifyPath = "/sdk/api/response/100"

            val request = HttpRequest("POST", AppContext.sdkUrl(verifyPath))
            logger.log { "doHandle,request,tran=${it.orderId}" }
            // The product type is added to the transaction's own params. The callback gets the
            // params actually sent, which the time check below needs.
            ApiClient.request(request, it.buildParams(manager.productStore) + ("product_type" to it.productType), 5) { error, response, params ->
                if (error != null) {
                    EventDispatcher.dispatch(callbackId, it to null)
                    return@request
                }

                try {
                    // Any missing or bad field throws. The catch reports it and dispatches null,
                    // so the order counts as failed and is retried.
                    val verifyContent = JsonUtil.getObject(response!!.jsonBody()!!, "content")
                        ?: throw Exception("content empty")

                    val data = JsonUtil.getString(verifyContent, "data")
                        ?: throw Exception("content[data] empty")

                    // The parts are ordered as product type, status, time, then optional expires
                    // and optional effect flag.
                    val parts = ApiClient.parseList(data)
                    if (parts.size < 3) {
                        throw Exception("content[data] invalid,$data")
                    }

                    val productType = parts[0].toIntOrNull()
                        ?: throw Exception("content[data]productType invalid,$data")
                    val status = parts[1].toIntOrNull()
                        ?: throw Exception("content[data]status invalid,$data")
                    val time = parts[2]
                    // The time part must equal the "time" field that the request sent, or the payload
                    // is rejected as a failure.
                    if (time != params["time"]) {
                        throw Exception("content[data]time invalid,$data")
                    }
                    // expires is null when the part is absent or not a number; isEffect is true
                    // only for the exact text "1".
                    val expires = if (parts.size > 3) parts[3].toLongOrNull() else null
                    val isEffect = if (parts.size > 4) parts[4] == "1" else false

                    val hasNotifyUrl = JsonUtil.getBoolean(verifyContent, "has_notify_url") ?: false
                    val ext = JsonUtil.getString(verifyContent, "ext")
                    // Missing flags and order number fall back to false and an empty string.
                    val orderSn = JsonUtil.getString(verifyContent, "order_sn") ?: ""

                    val verifyResult = VerifyResult(
                        hasNotifyUrl,
                        status,
                        ext,
                        orderSn,
                        productType,
                        expires,
                        isEffect
                    )
                    EventDispatcher.dispatch(callbackId, it to verifyResult)
                } catch (thr: Throwable) {
                    ErrorReporter.report(thr.describe("$verifyPath error"))
                    EventDispatcher.dispatch(callbackId, it to null)
                }
            }
        }
    }

    /**
     * 返回值：充值成功
     * */
    private fun handleVerifyResult(tran: ChargeTransaction, result: VerifyResult): Boolean {
        // The product type from the server is stored and applied to the transaction before any
        // branch, so every outcome sets it.
        val productStore = manager.productStore
        productStore.setType(tran.productId, result.productType)
        tran.setState(result.productType)

        // With a notify URL the transaction is always executed. Only status 1 is recorded and
        // notified through the cache, and only status 1 returns true.
        if (result.hasNotifyUrl) {
            tran.execute()

            if (result.status == 1) {
                //有效
                manager.cache.recordAndNotify(tran, result, false)
            } else {
                //其他错误
                ErrorReporter.report(ErrorReport(
                    "ChargeVerify_invalid_tran",
                    "tran=${tran.orderId},product=${tran.productId}"
                ))
            }
            return result.status == 1
        } else when (result.status) {
            1 -> {
                //有效订单
                tran.execute()
                ErrorReporter.report(ErrorReport(
                    "ChargeVerify_notified",
                    buildString {
                        append("tran=")
                        append(tran.orderId)
                        append(",product=")
                        append(tran.productId)
                        append(",order=")
                        append(result.orderSn)
                    }
                ))
                return true
            }
            2 -> {
                manager.cache.dispatch(tran, result)
                return true
            }

            else -> {
                //其他错误
                tran.execute()
                ErrorReporter.report(ErrorReport(
                    "ChargeVerify_invalid_tran",
                    "tran=${tran.orderId},product=${tran.productId}"
                ))

                return false
            }
        }
    }
}
