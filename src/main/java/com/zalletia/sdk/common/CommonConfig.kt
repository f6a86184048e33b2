package com.zalletia.sdk.common

/** What the SDK build says of itself. */
object CommonConfig {
    const val sdkTag = "zalletia-android"
    const val sdkRegion = "global"
    const val sdkChannel = "google"
}
