// Stand-in for Play Games' snapshot types: Snapshot, its contents, its metadata and a metadata
// change, holding the bytes and description of one saved game in memory.
package com.google.android.gms.games.snapshot

class SnapshotMetadata internal constructor(val uniqueName: String, val description: String?)

class SnapshotContents internal constructor(private var bytes: ByteArray) {
    fun readFully(): ByteArray = bytes.copyOf()

    fun writeBytes(content: ByteArray): Boolean {
        bytes = content.copyOf()
        return true
    }
}

class Snapshot internal constructor(val metadata: SnapshotMetadata, bytes: ByteArray) {
    val snapshotContents = SnapshotContents(bytes)
}

class SnapshotMetadataChange private constructor(val description: String?) {
    class Builder {
        private var description: String? = null

        fun setDescription(description: String) = apply { this.description = description }

        fun build() = SnapshotMetadataChange(description)
    }
}
