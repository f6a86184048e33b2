/*
 * Reference counts bracket overlapping operations: the first begin resets CanLogout or shows the
 * loading dialog, and the last end dispatches CanLogout as successful or dismisses it. Every
 * before=true call needs one matching before=false call.
 */
package com.zalletia.sdk.business

import com.zalletia.sdk.common.event.EventDispatcher
import kotlinx.atomicfu.atomic

internal val loginCount = atomic(0)
internal val logoutCount = atomic(0)
internal fun eventHookCanNotLogout(before: Boolean) {
    if (before) {
        // getAndIncrement returns the old value, so only the step from 0 to 1 acts; e.g. two
        // nested begins reset once, and only the second end brings the count back to 0.
        if (logoutCount.getAndIncrement() == 0) {
            EventDispatcher.reset(EventType.CanLogout.ordinal)
        }
    } else {
        if (logoutCount.decrementAndGet() == 0) {
            EventDispatcher.dispatch(EventType.CanLogout.ordinal, isSuccessful = true)
        }
    }
}
internal fun eventHookLoading(before: Boolean) {
    if (before) {
        if (loginCount.getAndIncrement() == 0) {
            showDialogMessage()
        }
    } else {
        if (loginCount.decrementAndGet() == 0) {
            dismissDialog()
        }
    }
}
