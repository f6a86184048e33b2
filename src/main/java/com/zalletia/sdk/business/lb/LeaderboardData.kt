package com.zalletia.sdk.business.lb

import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.common.storage.LocalStorage

/**
 * The leaderboard's values of one user, kept per uid: the name it shows (StorageKeys.lbNameKey), the
 * best score it took (lbPointKey) and how many scores it took (lbCountKey).
 */
class LeaderboardData(private val uid: String) {
    private val storage = LocalStorage.getInstance()!!

    val point: Int?
        get() = storage.get(StorageKeys.lbPointKey(uid))?.toIntOrNull()

    val count: Int
        get() = storage.get(StorageKeys.lbCountKey(uid))?.toIntOrNull() ?: 0

    /** Keeps what the leaderboard took of [info]. */
    fun save(info: UserInfo) {
        info.name?.let { storage.put(StorageKeys.lbNameKey(uid), it) }
        info.score?.let {
            // The count first: a score that reads the new best then reads the new count too.
            storage.put(StorageKeys.lbCountKey(uid), (count + 1).toString())
            storage.put(StorageKeys.lbPointKey(uid), it.toString())
        }
    }

    /** A user's entry on the leaderboard; a null field leaves that one as it is. */
    class UserInfo(val name: String?, val photo: String?, val score: Int?)
}
