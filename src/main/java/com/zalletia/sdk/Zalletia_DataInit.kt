package com.zalletia.sdk

/** What init answers the game with; the fields are the JSON keys. */
data class Zalletia_DataInit(
    val deviceId: String,
    val appKey: String,
    val appv: String,
    val appId: String,
    val channel: String,
    val loginTypes: String,
    val emulator: Boolean,
    val missingPack: Boolean,
    val debug: Boolean
)
