/*
 * Holds a shared cached upload item, which requestUploadUrl uses for its owner instead of
 * requesting a new URL.
 */
package com.zalletia.sdk.business.data

import com.zalletia.sdk.business.data.DataUrl.UploadItem
import kotlinx.atomicfu.atomic

// region Upload state

private const val STORAGE_VERSION = "transfer_v1"

internal val pendingItem = atomic<UploadItem?>(null)

internal fun reset() {
}

internal fun clear() {
}

internal fun getStorageVersion(): String = STORAGE_VERSION

// endregion
