/*
 * Formats a price stored in 1/unit steps as two rounded decimals.
 */
package com.zalletia.sdk.business.charge

import java.math.BigDecimal

fun formatPrice(price: Long,unit:Int = 1000000): String {
    // For example, 1234567 gives 1.23.
    val bigDecimal = BigDecimal(price / unit.toDouble())
    return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
}
