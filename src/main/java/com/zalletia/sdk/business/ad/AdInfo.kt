/*
 * Holds one ad's fixed platform name, ad type and unit id, plus an id from createId and a status
 * string kept in an atomic reference so reads and writes from different threads see the latest
 * value.
 */
package com.zalletia.sdk.business.ad

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class AdInfo(
    override val platformName: String,
    override val adType: String,
    override val unionId: String,
) : AdInfoBase{
    override val id: String = createId()

    private val statusRef: AtomicRef<String> = atomic("")
    override var status: String
        get() = statusRef.value
        set(value) {
            statusRef.value = value
        }

}
