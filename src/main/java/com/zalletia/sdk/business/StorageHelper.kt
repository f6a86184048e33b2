/*
 * Gives LocalStorage's companion a getStorage() that throws if getInstance() returns null.
 */
package com.zalletia.sdk.business

import com.zalletia.sdk.common.storage.LocalStorage

fun LocalStorage.Companion.getStorage(): LocalStorage {
    return LocalStorage.getInstance()!!
}
