package com.zalletia.sdk

/** A charge: the product to buy and the game's text that comes back with the charge. */
class Zalletia_ChargeOptions(val productId: String, val consumeExt: String?)
