// Stand-in for the AppLovin SDK's entry points (AppLovinSdk, its configuration and init listener,
// AppLovinPrivacySettings): one SDK instance, and initialisation reported on the main thread with
// the device's country. With no ads backend, the consent and the mediation provider change nothing.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AppLovinSdkConfiguration internal constructor(val countryCode: String)

class AppLovinSdk private constructor() {
    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    fun setMediationProvider(provider: String) {}

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context?) = instance

        @JvmStatic
        fun initializeSdk(context: Context?, listener: SdkInitializationListener) {
            val configuration = AppLovinSdkConfiguration(Locale.getDefault().country)
            Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(configuration) }
        }
    }
}

object AppLovinPrivacySettings {
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {}
}
