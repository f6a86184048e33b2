// Stand-in for Play services' AdvertisingIdClient: the device's advertising id, made once per
// process as a random UUID.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {
    class Info(val id: String?)

    companion object {
        private val deviceAdId = UUID.randomUUID().toString()

        @JvmStatic
        fun getAdvertisingIdInfo(context: Context) = Info(deviceAdId)
    }
}
