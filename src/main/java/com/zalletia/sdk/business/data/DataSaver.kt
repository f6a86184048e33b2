/*
 * Takes a string from the app, checks it, and on a background task writes it to a per-user
 * temporary file, then gets an upload URL and sends the file with an HTTP PUT. Control passes
 * through writeAndUpload, requestUploadUrl, onUrlResponse, uploadFile and finishUpload, in that
 * order. stateLock guards the rate-limit timestamp and the current and queued user ids, so a
 * second request while an upload runs only records its user id. encodeLock keeps writing and
 * renaming the temporary file from overlapping.
 */
package com.zalletia.sdk.business.data

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.data.DataUrl.UploadItem
import com.zalletia.sdk.business.login.LoginStore
import com.zalletia.sdk.common.ErrorReport
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.http.HttpBodies
import com.zalletia.sdk.common.http.HttpClient
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.describe
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

/**
 * Encodes data into a per-user temporary file and uploads it with PUT, one upload at a time.
 * States: IDLE → RequestUploadUrl → UPLOADING → IDLE
 */
class DataSaver private constructor() {

    companion object {
        /**
         * Checked against data.length, which counts UTF-16 chars rather than bytes; the limit is
         * 10,485,760.
         */
        const val MAX_DATA_BYTES = 10 * 1024 * 1024 // 10MB
        val instance: DataSaver by lazy { DataSaver() }
    }
    private val encodeLock = Any()
    private val stateLock = Any()
    /**
     * Time in ms of the last accepted write; null means no limit applies, and it is reset to null
     * when encoding fails so a retry is not blocked.
     */
    private val lastUploadTime = atomic<Long?>(null)
    /**
     * User whose upload chain is running; null means idle.
     */
    private val currentUserId = atomic<String?>(null)
    /**
     * Holds at most one waiting user; a later caller overwrites an earlier one.
     */
    private val queuedUserId = atomic<String?>(null)
    /**
     * Shared across uploads; only every fifth failure is reported, e.g. counts 5, 10, 15.
     */
    private val failureCount = atomic(0)

    // region Public

    /**
     * Validates the data, then encodes it to a temporary file and uploads it.
     */
    fun validateAndSave(data: String) {
        if (data.isEmpty()) {
            ErrorReporter.report(ErrorReport("DataSave,empty data"))
            return
        }
        if (data.length > MAX_DATA_BYTES) {
            ErrorReporter.report(ErrorReport("DataSave,data too large", data.length.toString()))
            return
        }
        if (LoginStore.getSessions().isEmpty()) {
            ErrorReporter.report(ErrorReport("DataSave,should link before"))
            return
        }
        // The rest runs off the calling thread, using the uid read here.
        val userId = AppContext.loginSession.getUid() ?: return ErrorReporter.report(ErrorReport("DataSave,not logged in"))
        TaskExecutor.execute { writeAndUpload(data, userId) }
    }

    // endregion

    // region Internal state machine

    // IDLE -> encodeAndSave(tmp) -> RequestUploadUrl
    private fun writeAndUpload(data: String, userId: String) {
        // Frequency gate
        synchronized(stateLock) {
            val last = lastUploadTime.value
            val now = System.currentTimeMillis()
            // Example: last=1,000,000 and now=1,100,000 give 100,000 < 120,000, so the data is
            // dropped without encoding; at now=1,120,000 it proceeds.
            if (last != null && now - last < 120_000L) {
                Napier.i { "DataSave,frequency too fast - $last" }
                return
            }
            // Set before encoding, so concurrent calls inside the window are rejected while this
            // one is still encoding.
            lastUploadTime.value = now
        }

        // Encode to tmp file
        val encoded = synchronized(encodeLock) {
            encodeToTmpFile(data, userId)
        }
        if (!encoded) {
            Napier.e { "DataSave,encodeAndSaveDataToTmpFile fail" }
            synchronized(stateLock) { lastUploadTime.value = null }
            return
        }

        // Push onto the state-machine queue; proceed only if idle
        var shouldProceed = false
        synchronized(stateLock) {
            // When busy, the data is already in that user's tmp file; only the id is queued, and
            // finishUpload picks it up.
            if (currentUserId.compareAndSet(null, userId)) {
                shouldProceed = true
            } else {
                queuedUserId.value = userId
            }
        }
        if (shouldProceed) {
            requestUploadUrl(userId)
        }
    }

    // RequestUploadUrl -> UPLOADING
    private fun requestUploadUrl(userId: String) {
        // Check cached pending item first
        val item = pendingItem.value
        // A cached item that isOwnedBy accepts for this user skips the DataURL event round trip.
        if (item != null && item.isOwnedBy(userId)) {
            onUrlResponse(true, item)
            return
        }
        // Register callback for DataURL event
        EventDispatcher.request<UploadItem?>(EventType.DataURL.ordinal, Unit) { _, _, obj ->
            TaskExecutor.execute { onUrlResponse(obj != null, obj) }
        }
    }

    // UPLOADING -> next state (success or failure branch)
    private fun onUrlResponse(ok: Boolean, urlItem: UploadItem?) {
        Napier.d { "DataSave,workURLItemResponse,ok=$ok,item=$urlItem" }
        if (ok) {
            // ok is true only when the item is non-null on both paths, so the !! holds.
            uploadFile(urlItem!!)
        } else {
            finishUpload(false)
        }
    }

    // Perform the PUT upload
    private fun uploadFile(item: UploadItem) {
        // Rename tmp -> final under encodeLock
        val filePath = synchronized(encodeLock) {
            // If no tmp file exists but a final file from an earlier failed attempt remains, that
            // file is returned and sent again.
            renameTmpFile(item.userId)
        }
        Napier.d { "DataSave,workUpload,filePath=$filePath" }
        if (filePath == null) {
            Napier.e { "DataSave,tryRenameTmpFileAndGetFile fail" }
            // Passed as success, so the same user is not retried; only a queued user continues.
            finishUpload(true)
            return
        }

        // Upload via PUT
        val request = HttpRequest(
            method = "PUT",
            url = item.url,
            timeoutMs = 30_000,
        )
        request.setBody(HttpBodies.Plain.create(filePath))

        HttpClient.send(request, { error, response ->
            var ok = false
            if (error != null) {
                val count = failureCount.incrementAndGet()
                if (count % 5 == 0) {
                    ErrorReporter.report(Exception(error.describe("DataSave,upload fail")))
                }
            } else if (response!!.statusCode == 200) {
                // The file is deleted only on status 200; on failure it stays to be sent again.
                synchronized(stateLock) { removeFile(filePath) }
                EventDispatcher.dispatch(EventType.UpdateUserStorage.ordinal, item.userId)
                ok = true
            } else {
                val count = failureCount.incrementAndGet()
                if (count % 5 == 0) {
                    ErrorReporter.report(Exception("DataSave,upload status=" + response.statusCode))
                }
            }
            finishUpload(ok)
        })
    }

    /**
     * Check queue after success/failure and schedule the next upload, if any
     */
    private fun finishUpload(ok: Boolean) {
        Napier.d { "DataSave,workUploadComplete,ok=$ok" }
        var nextUserId: String? = null
        synchronized(stateLock) {
            // Queued B makes B current and schedules it; no queue with ok goes idle; no queue
            // after a failure retries the current user.
            nextUserId = queuedUserId.getAndSet(null)
            if (nextUserId == null) {
                if (ok) {
                    currentUserId.value = null
                } else {
                    nextUserId = currentUserId.value
                }
            } else {
                currentUserId.value = nextUserId
            }
        }
        if (nextUserId != null) {
            // The retry goes through requestUploadUrl, not writeAndUpload, so the 120-second gate
            // does not apply to it.
            TaskExecutor.schedule(5.seconds) { requestUploadUrl(nextUserId!!) }
        }
    }

    // endregion
}
