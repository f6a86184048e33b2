// Stand-in for Play Games' Games entry point and SnapshotsClient: saved games live in an
// in-memory store keyed by snapshot name. Opening a missing snapshot creates an empty one when
// asked to, else fails with status 26570 (snapshot not found); a snapshot stays open, and another
// open of it fails with status 26572 (contents unavailable), until commitAndClose stores its
// contents or discardAndClose drops them.
package com.google.android.gms.games

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object Games {
    @JvmStatic
    fun getSnapshotsClient(context: Context, account: GoogleSignInAccount) = SnapshotsClient()
}

class SnapshotsClient internal constructor() {
    class DataOrConflict<T> internal constructor(val data: T?)

    fun open(name: String, createIfNotFound: Boolean, conflictPolicy: Int): Task<DataOrConflict<Snapshot>> {
        val saved = store[name]
            ?: if (createIfNotFound) Saved(ByteArray(0), null).also { store[name] = it }
            else return Tasks.forException(ApiException(26570, "Snapshot not found: $name"))
        if (!opened.add(name)) return Tasks.forException(ApiException(26572, "Snapshot already open: $name"))
        return Tasks.forResult(DataOrConflict(Snapshot(SnapshotMetadata(name, saved.description), saved.bytes)))
    }

    fun commitAndClose(snapshot: Snapshot, metadataChange: SnapshotMetadataChange): Task<SnapshotMetadata> {
        val name = snapshot.metadata.uniqueName
        val description = metadataChange.description ?: snapshot.metadata.description
        store[name] = Saved(snapshot.snapshotContents.readFully(), description)
        opened.remove(name)
        return Tasks.forResult(SnapshotMetadata(name, description))
    }

    fun discardAndClose(snapshot: Snapshot): Task<Void?> {
        opened.remove(snapshot.metadata.uniqueName)
        return Tasks.forResult(null)
    }

    private class Saved(val bytes: ByteArray, val description: String?)

    companion object {
        const val RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3

        private val store = ConcurrentHashMap<String, Saved>()
        private val opened = ConcurrentHashMap.newKeySet<String>()
    }
}
