package com.zalletia.sdk.business

import android.os.Bundle
import com.zalletia.sdk.Zalletia_DataCharge
import com.zalletia.sdk.business.login.LoginSession
import com.zalletia.sdk.business.push.EventTracker
import kotlinx.atomicfu.atomic

/**
 * The SDK's configuration and shared state: the app's settings from the manifest, the device info, the
 * login session and the flags that init, remote config and the handlers set.
 */
object AppContext {
    /** Read from the manifest on first use, so the host's activity must be attached before. */
    val adUnitConfig: AdUnitConfig by lazy { loadAppInfo() }

    private val appConfig: AppConfig by lazy { buildDeviceInfo() }

    private val eventTracker by lazy { EventTracker() }

    val loginSession = LoginSession()

    /** Tags this run of the app; event ids start with it. */
    val sessionTag: String = System.currentTimeMillis().toString(36)

    /** The server's base URL: the manifest's API_URL, then remote config "api_url". */
    val apiUrl = atomic("")

    val initFlag = atomic(false)

    /** Whether login data carries the country and region. */
    val useRegion = atomic(false)

    val adGuardSkip = atomic(false)

    /** True while a full-screen ad is showing. */
    val isFullScreenShowing = atomic(false)

    val chargeCallback = atomic<((Int, String, Zalletia_DataCharge) -> Unit)?>(null)

    /** 0: charge is not supported, 1: ready, 2: not ready yet. */
    private val chargeState = atomic(2)

    @Volatile
    private var metaData: Bundle? = null

    @Volatile
    private var remoteConfigGetter: ((String) -> String)? = null

    /** Whether AdMob serves the configured unit ids; otherwise the AdMob test units are used. */
    val admobEnabled: Boolean
        get() = setting("ADMOB_ENABLE") == "1"

    /** Whether the device whitelist check runs at init. */
    val sdkEnabled: Boolean
        get() {
            loadSettings()
            return metaData?.get("zalletia_res_SDK_ENABLE")?.toString() == "1"
        }

    val preinstallChannel: String
        get() = setting("PREINSTALL_CHANNEL")

    /** The device info, built once. */
    fun getCachedAppConfig(): AppConfig = appConfig

    internal fun eventReporter(): EventTracker = eventTracker

    fun sdkUrl(path: String): String {
        loadSettings()
        return apiUrl.value + path
    }

    fun chargeStatus(): Int = chargeState.value

    fun setChargeStatus(status: Int) {
        chargeState.value = status
    }

    fun applyMetaData(bundle: Bundle) {
        metaData = bundle
        apiUrl.value = bundle.getString("zalletia_res_API_URL") ?: ""
    }

    fun setRemoteConfigGetter(getter: (String) -> String) {
        remoteConfigGetter = getter
    }

    /**
     * A setting by [name]: a non-empty remote config string under the lower-case name wins over the
     * manifest meta-data "zalletia_res_<name>"; "" when neither has it.
     */
    fun setting(name: String): String {
        loadSettings()
        val remote = remoteConfigGetter?.invoke(name.lowercase())
        if (!remote.isNullOrEmpty()) {
            return remote
        }
        return metaData?.get("zalletia_res_$name")?.toString() ?: ""
    }

    /** Reading the app's settings applies the manifest's meta-data (see loadAppInfo). */
    private fun loadSettings() {
        adUnitConfig
    }
}
