package com.zalletia.sdk

/** A charge that the game hears of through its charge callback. */
data class Zalletia_DataCharge(
    val orderSn: String,
    val ext: String,
    val productId: String,
    val productType: Int,
    val expires: Long,
    val isEffect: Boolean
)
