/*
 * Chooses, on the UI thread, how to prompt for an update from the forced flag and an optional url.
 */
package com.zalletia.sdk.business

import com.zalletia.sdk.business.init.AppUpdater
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.helper.dialog.MessageDialog

fun showReviewOrStore(forceUpdate: Boolean, url: String?) {
    TaskExecutor.runOnUi {
        if (forceUpdate) {
            MessageDialog(
                "",
                forceUpdate,
                url.takeIf { !it.isNullOrEmpty() } ?: "https://play.google.com/store/apps/details?id=${ActivityHolder.applicationContext!!.packageName}",
                true
            ).show()
        } else {
            if (!url.isNullOrEmpty()) {
                MessageDialog("", forceUpdate, url, true).show()
            } else {
                // Not forced and no url: the prompt is left to a fresh AppUpdater.
                AppUpdater().applyForceUpdate(forceUpdate)
            }
        }
    }
}
