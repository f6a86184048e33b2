package com.zalletia.sdk.business.ad

import java.util.UUID

/**
 * What the ad logs tell of one ad: the platform that serves it, its ad type key, its unit and
 * placement, under an id of its own.
 */
interface AdInfoBase {
    val id: String
    val platformName: String
    val adType: String
    val unionId: String
    var status: String
}

internal fun createId(): String = UUID.randomUUID().toString()
