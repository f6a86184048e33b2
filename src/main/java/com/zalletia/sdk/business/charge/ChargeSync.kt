package com.zalletia.sdk.business.charge

import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.common.event.EventDispatcher

/**
 * After a recovery, the finish reports that the server has not accepted yet are sent again: sync()
 * goes through the ChargeBonus event to the manager, which hands its notifier to syncBonus().
 */
class ChargeSync {
    fun sync() {
        EventDispatcher.dispatch(EventType.ChargeBonus.ordinal, Unit)
    }

    fun syncBonus(cache: ChargeNotifier) {
        cache.startNotifyServer()
    }
}
