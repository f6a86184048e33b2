package com.zalletia.sdk.business

/**
 * The app's settings from the manifest (see loadAppInfo). The MAX ad units are the *UnitId ones, the
 * AdMob units the *Id ones. [isEnabled] is AUTO_START: init and login run by themselves on create.
 */
class AdUnitConfig(
    val appId: String,
    val appKey: String,
    val channel: String,
    val salt: String,
    @Volatile var appVersion: String,
    val isEnabled: Boolean,
    val bannerUnionId: String,
    val appOpenUnionId: String,
    val rewardedUnitId: String,
    val interstitialUnitId: String,
    val rewardedId: String,
    val interstitialId: String
) {
    @Volatile
    private var loginTypes: List<String> = emptyList()

    /** The configured login type ids, the first being the default one. */
    fun loginTypes(): List<String> = loginTypes

    fun setLoginTypes(list: List<String>) {
        loginTypes = list
    }

    companion object {
        /** "gp, fb" gives [gp, fb]; blank entries are dropped. */
        fun parseList(text: String): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
