/*
 * Binds the TransferSave and TransferLoad events to cloud save and load through CloudSaveStore,
 * with each binding wrapped by eventHookLoading. Each handler registers a callback on the
 * context's dispatcher and passes that callback id to the code that produces results. It then
 * turns what arrives into a toast plus a reply on the original event carrying 1 or 0 and a TextKey
 * ordinal. Saving first encodes the string to a temp file on TaskExecutor and then uploads that
 * file. Loading calls the store directly and returns the decoded string on success.
 */
package com.zalletia.sdk.business.data

import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.LocalizedException
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.eventHookLoading
import com.zalletia.sdk.business.getLocalizedText
import com.zalletia.sdk.business.showToast
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.util.describe

class TransferEventHandler: EventHandler {
    override fun getEventDefinitions(): List<EventDefinition<*>> = emptyList()

    override fun createEventHandlers(): List<Event<*, *>> = listOf(
        EventBinding<String>(EventType.TransferSave.ordinal, ::save, ::eventHookLoading),
        EventBinding<Any?>(EventType.TransferLoad.ordinal, ::load, ::eventHookLoading),
    )

    private val store = CloudSaveStore()

    /**
     * Answers event with 1 and Success, or with 0 and a failure TextKey.
     */
    private fun save(event: Int, data: String, context: EventHandlerContext) {
        // id -1 carries the final result of the upload, any other id the temp file path
        val callbackId = context.dispatcher.register<Any?>(2) { id, result, _ ->
            if (id != -1) {
                // A null path means encoding or renaming failed, so the callback id is removed and
                // the event answers 0 with Fail without contacting the store.
                if (result == null) {
                    EventDispatcher.remove(id)
                    EventDispatcher.dispatch(event, 0, TextKey.Fail.ordinal)
                } else {
                    // The store is given this callback's own id, so its Throwable-or-null outcome
                    // is dispatched back to this same callback.
                    store.saveFile(result as String, id)
                }
                return@register
            }
            if (result == null) {
                showToast(getLocalizedText(TextKey.Success))
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal)
            } else {
                // Any non-null final result is treated as a Throwable. A LocalizedException
                // supplies its own text key, and other errors fall back to Fail.
                val throwable = result as Throwable
                ErrorReporter.report(throwable.describe("DataManager:save_fail"))
                // 本地异常, 显示异常信息。
                var textKey = TextKey.Fail
                if (throwable is LocalizedException) {
                    textKey = throwable.langText
                }
                showToast(getLocalizedText(textKey))
                EventDispatcher.dispatch(event, 0, textKey.ordinal)
            }
        }

        // Encoding runs on TaskExecutor. A false return from encodeToTmpFile, or a null from
        // renameTmpFile, reaches the callback as null and takes the failure branch.
        TaskExecutor.execute {
            if (!encodeToTmpFile(data, getStorageVersion())) {
                EventDispatcher.dispatch<Any?>(callbackId, null)
            } else {
                EventDispatcher.dispatch<Any?>(callbackId, renameTmpFile(getStorageVersion()))
            }
        }
    }

    /**
     * The data argument is ignored; the callback receives the Pair built by CloudSaveStore.
     */
    private fun load(event: Int, data: Any?, context: EventHandlerContext) {
        val callbackId = context.dispatcher.register<Pair<String?, Throwable?>> { _, argPair, _ ->
            val throwable = argPair.second
            if (throwable == null) {
                showToast(getLocalizedText(TextKey.Success))
                // The store sets first to a non-empty string whenever second is null, so the
                // decoded string is appended to the success reply.
                EventDispatcher.dispatch(event, 1, TextKey.Success.ordinal, argPair.first!!)
            } else {
                // 本地异常, 显示异常信息。
                ErrorReporter.report(throwable.describe("DataManager:load_fail"))
                var textKey = TextKey.Fail
                if (throwable is LocalizedException) {
                    textKey = throwable.langText
                }
                showToast(getLocalizedText(textKey))
                EventDispatcher.dispatch(event, 0, textKey.ordinal)
            }
        }
        store.loadFile(callbackId)
    }
}
