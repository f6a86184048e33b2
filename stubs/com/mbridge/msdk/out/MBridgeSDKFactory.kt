// Stand-in for the MBridge SDK's factory and SDK object: keeps the GDPR consent status set on it.
package com.mbridge.msdk.out

class MBridgeSDK internal constructor() {
    @Volatile
    var consentStatus: Int? = null
        private set

    fun setConsentStatus(context: android.content.Context?, status: Int) {
        consentStatus = status
    }
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK() = sdk
}
