/*
 * Pairs a string with its DeviceUtils encoding, computed once at construction.
 */
package com.zalletia.sdk.business

import com.zalletia.sdk.common.util.DeviceUtils

class DualString(val raw: String) {
    val encoded = DeviceUtils.encodeData(raw)
}
