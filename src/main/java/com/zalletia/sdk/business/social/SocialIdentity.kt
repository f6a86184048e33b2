package com.zalletia.sdk.business.social

/*
 * Social platform identity.
 */
class SocialIdentity(val type: String, name: String?, val ext: String?) {

    /**
     * A null or empty name becomes "default", so name is never empty.
     */
    val name: String = if (name.isNullOrEmpty()) "default" else name

    /*
     * Create with only a type.
     */
    constructor(type: String) : this(type, null, null)

}
