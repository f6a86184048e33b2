package com.zalletia.sdk

/** A product with its price in the store's local currency. */
data class Zalletia_DataChargeProduct(val id: String, val price: String, val currency: String, val title: String)
