package com.zalletia.sdk.common.logger

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/** Debug log lines through Napier, tagged with the owner's class name unless a tag is given. */
class SdkLogger(owner: KClass<*>) {
    private val ownerTag = owner.java.simpleName

    fun log(tag: String? = null, msg: () -> String) {
        Napier.d(tag = tag ?: ownerTag, message = msg)
    }
}
