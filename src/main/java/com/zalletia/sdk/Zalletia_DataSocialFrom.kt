package com.zalletia.sdk

/** Where the player came from: the social type (0 for none), the inviter's text and the extra data. */
data class Zalletia_DataSocialFrom(val type: Int, val ext: String = "", val extra: String = "")
