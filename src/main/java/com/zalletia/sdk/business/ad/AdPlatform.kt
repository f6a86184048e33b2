/*
 * Contract for an ad network: availability, unit id, load and show, and an optional preload
 * intercept hook.
 */
package com.zalletia.sdk.business.ad

interface AdPlatform {

    val name: String

    fun isAvailable(): Boolean

    val unionId: String

    val isRequired: Boolean get() = false

    fun onPreloadIntercept(vad: BaseVideoAd, ad: AdCallback) {}

    fun load(vad: BaseVideoAd)

    fun show(vad: BaseVideoAd)
}
