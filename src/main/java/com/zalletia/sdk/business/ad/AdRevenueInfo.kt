package com.zalletia.sdk.business.ad

/**
 * The network ([code]) and unit ([union]) that served a shown or clicked ad, and for a paid
 * event its value. MAX and IronSource report revenue in US dollars, so that is the default
 * currency.
 */
class AdRevenueInfo(
    val code: String,
    val union: String,
    val value: Double? = null,
    val precision: String? = null,
    val currency: String = "USD",
)
