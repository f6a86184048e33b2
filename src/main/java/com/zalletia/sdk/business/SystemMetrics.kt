package com.zalletia.sdk.business

import com.zalletia.sdk.common.storage.LocalStorage
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

/**
 * Counts kept across runs that go with the game's own events: sessions started (H) and rewarded ads
 * watched to the end (R).
 */
class SystemMetrics private constructor() {
    private val sessions = atomic(load(StorageKeys.heartbeatKey))
    private val rewards = atomic(load(StorageKeys.rewardedKey))

    fun metricH(): AtomicInt = sessions

    fun metricR(): AtomicInt = rewards

    /** Counts a session; called once the host's first activity is created. */
    fun start() {
        LocalStorage.getInstance()!!.put(StorageKeys.heartbeatKey, sessions.incrementAndGet().toString())
    }

    fun recordReward() {
        LocalStorage.getInstance()!!.put(StorageKeys.rewardedKey, rewards.incrementAndGet().toString())
    }

    companion object {
        private val instance by lazy { SystemMetrics() }

        fun getSharedInstance(): SystemMetrics = instance

        private fun load(key: String): Int = LocalStorage.getInstance()!!.get(key)?.toIntOrNull() ?: 0
    }
}
