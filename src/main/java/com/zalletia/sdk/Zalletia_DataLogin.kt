package com.zalletia.sdk

/** The logged-in user; country and region are set only when init asked for them. */
data class Zalletia_DataLogin(
    val uid: String,
    val token: String,
    val name: String,
    val photo: String,
    val hasData: Boolean
) {
    private var country: String? = null
    private var region: String? = null

    fun setCountry(value: String?) {
        country = value
    }

    fun setRegion(value: String?) {
        region = value
    }
}
