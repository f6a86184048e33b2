/*
 * Pairs an event id with an atomic dispatched flag that starts false.
 */
package com.zalletia.sdk.business.charge

import kotlinx.atomicfu.atomic

class EventFlag(val callEvent : Int) {
    val dispatched = atomic(false)
}
