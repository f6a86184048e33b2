package com.zalletia.sdk.business.charge

/**
 * What the SDK attaches to a purchase: the server order and the price it was bought at. It travels in
 * the billing flow's obfuscated account id as "orderSn^productType^money^currency" (empty parts for
 * absent values), so a purchase recovered later still knows its order.
 */
class ChargeExtra(
    val orderSn: String?,
    val productType: String?,
    val money: String?,
    val currency: String?
) {
    fun encode(): String = listOf(orderSn, productType, money, currency).joinToString("^") { it ?: "" }

    companion object {
        /** A purchase made outside the SDK has no account id, which gives an extra with every part absent. */
        fun parse(text: String?): ChargeExtra {
            val parts = text?.split('^').orEmpty().map { it.ifEmpty { null } }
            return ChargeExtra(parts.getOrNull(0), parts.getOrNull(1), parts.getOrNull(2), parts.getOrNull(3))
        }
    }
}
