package com.zalletia.sdk.business

/**
 * These extension properties add fixed keys to StorageKeys, and every read returns the same
 * literal.
 */
val StorageKeys.hwRegion: String
    get() = "hw_region"

val StorageKeys.adId: String
    get() = "ad_id"

val StorageKeys.installReferrer: String
    get() = "install_ref"

/** Set once a one-time product's order was delivered, e.g. "charge_once_o9" for order o9. */
fun StorageKeys.chargeOnceKey(orderId: String): String = "charge_once_$orderId"
