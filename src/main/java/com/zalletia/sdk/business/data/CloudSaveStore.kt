/*
 * Moves a file to and from a single Google Play Games saved-game snapshot and reports every
 * outcome through EventDispatcher on the event id the caller supplies. Both saveFile and loadFile
 * get a sign-in client from GoogleLogin and sign in. They then open the snapshot named by
 * getStorageVersion() with the most-recently-modified conflict policy and hand the open result, on
 * TaskExecutor, to writeSnapshot or readSnapshot. Saves dispatch a nullable Throwable, where null
 * means the commit succeeded. Loads dispatch a Pair of decoded string and error, and on each path
 * exactly one of the two is set.
 */
package com.zalletia.sdk.business.data

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import com.zalletia.sdk.business.LocalizedException
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.login.GoogleLogin
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import java.io.File

class CloudSaveStore {

    /**
     * Uploads the file at filePath; open is called with createIfNotFound set to true, so a missing
     * snapshot is created instead of failing. Each early failure (no client, sign-in error,
     * unsuccessful sign-in task) is dispatched as a Throwable on event and ends the flow.
     */
    fun saveFile(filePath: String, event: Int) {
        val client = GoogleLogin.getClient(true)
        if (client == null) {
            EventDispatcher.dispatch<Throwable>(event, Exception("gp getClient fail"))
            return
        }

        GoogleLogin().signIn(client) { task, throwable ->
            if (throwable != null) {
                EventDispatcher.dispatch<Throwable>(event, throwable)
                return@signIn
            }

            if (!task!!.isSuccessful) {
                EventDispatcher.dispatch<Throwable>(event, LocalizedException(
                    TextKey.FailWithRetry,
                    "gp signIn fail",
                    task.exception
                ))
                return@signIn
            }
            // Throws if ActivityHolder holds no activity, before any snapshot is opened.
            val activity = ActivityHolder.activity!!
            val snapshotsClient = Games.getSnapshotsClient(activity, task.result)
            val result = snapshotsClient.open(getStorageVersion(), true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
            result.addOnCompleteListener(TaskExecutor) {
                writeSnapshot(event, filePath, snapshotsClient, it)
            }
        }
    }

    /**
     * Reads the snapshot back; open is called with createIfNotFound set to false, so a missing
     * snapshot arrives in readSnapshot as a failed task instead of a new empty one. Every failure
     * here is sent as a Pair whose first element is null.
     */
    fun loadFile(event: Int) {
        val client = GoogleLogin.getClient(true)
        if (client == null) {
            EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, Exception("gp getClient fail")))
            return
        }

        GoogleLogin().signIn(client) { task, throwable ->
            if (throwable != null) {
                EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, throwable))
                return@signIn
            }

            if (!task!!.isSuccessful) {
                EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, LocalizedException(
                    TextKey.FailWithRetry,
                    "gp signIn fail",
                    task.exception
                )
                ))
                return@signIn
            }
            val activity = ActivityHolder.activity!!
            val snapshotsClient = Games.getSnapshotsClient(activity, task.result)
            val result = snapshotsClient.open(getStorageVersion(), false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
            result.addOnCompleteListener(TaskExecutor) {
                readSnapshot(event, snapshotsClient, it)
            }
        }
    }

    /**
     * Copies the opened snapshot's bytes into a temp file and runs decodeTmpFile on that path to
     * get the stored string. Any throw along the way is caught below and sent as the error half of
     * the Pair.
     */
    private fun readSnapshot(event: Int, snapshotsClient: SnapshotsClient, task: Task<SnapshotsClient.DataOrConflict<Snapshot>>) {
        if (!task.isSuccessful) {
            val exception = task.exception
            if (exception is ApiException && exception.statusCode == 26570) {
                // 26570 说明未找到数据
                EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, LocalizedException(
                    TextKey.TransferDataNotFound
                )))
                return
            }
            EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, LocalizedException(
                TextKey.FailWithRetry,
                "snapshots open fail",
                task.exception
            )))
            return
        }

        try {
            // A null data value throws here and is reported through the outer catch.
            val snapshot = task.result.data!!
            val tempFile = File.createTempFile(getStorageVersion(), "")
            tempFile.writeBytes(snapshot.snapshotContents.readFully())
            // The snapshot is discarded once its bytes are copied, because reading leaves nothing
            // to commit.
            snapshotsClient.discardAndClose(snapshot)
            val tmpFilePath = tempFile.absolutePath
            val base64Str = decodeTmpFile(tmpFilePath)
            // Deletion is best effort, so a failure to remove the temp file cannot hide the
            // decoded result.
            try {
                tempFile.delete()
            } catch (error: Throwable) {
                // 忽略
            }
            // A null or empty decode result is reported as TransferDataInvalid instead of being
            // passed on as data.
            if (base64Str == null || base64Str.isEmpty()) {
                EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, LocalizedException(
                    TextKey.TransferDataInvalid
                )))
                return
            }
            EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(base64Str, null))
        } catch (error: Throwable) {
            EventDispatcher.dispatch<Pair<String?, Throwable?>>(event, Pair(null, error))
        }
    }

    /**
     * Fills the opened snapshot with the raw bytes of filePath and commits it. Success is only
     * reported from onCommitted, after the commit task ends.
     */
    private fun writeSnapshot(event: Int, filePath: String, snapshotsClient: SnapshotsClient, task: Task<SnapshotsClient.DataOrConflict<Snapshot>>) {
        if (!task.isSuccessful) {
            EventDispatcher.dispatch<Throwable?>(event, LocalizedException(
                TextKey.FailWithRetry,
                "snapshots open fail",
                task.exception
            ))
            return
        }
        try {
            val snapshot = task.result.data!!
            val byteArray = File(filePath).readBytes()
            // Rejects files over 3 * 1024 * 1024 = 3,145,728 bytes before writing. For example, a
            // 3,200,000-byte file throws here with that size in the message, and the catch
            // dispatches it.
            if (byteArray.size > 3 * 1024 * 1024) {
                throw Exception("snapshots beyond 3m=" + byteArray.size)
            }
            val writeResult = snapshot.snapshotContents.writeBytes(byteArray)
            if (!writeResult) {
                throw Exception("snapshots writeBytes fail")
            }
            val metadataChange = SnapshotMetadataChange.Builder()
                .setDescription("Game Data Transfer")
                .build()
            val committedTask = snapshotsClient.commitAndClose(snapshot, metadataChange)
            // Unlike the open listeners, this listener is given no executor, so onCommitted runs
            // on the Tasks main-thread default.
            committedTask.addOnCompleteListener { onCommitted(event, it) }
        } catch (error: Throwable) {
            EventDispatcher.dispatch<Throwable>(event, error)
        }
    }

    /**
     * Sends null on event for a committed save; a failed commit wraps the task exception under
     * FailWithRetry.
     */
    private fun onCommitted(event: Int, task: Task<*>) {
        if (task.isSuccessful) {
            EventDispatcher.dispatch<Throwable?>(event, null)
        } else {
            EventDispatcher.dispatch<Throwable?>(event, LocalizedException(
                TextKey.FailWithRetry,
                "snapshots commitAndClose fail",
                task.exception
            ))
        }
    }
}
