package com.zalletia.sdk

/** A new name and photo for the user; null or empty leaves that one as it is. */
class Zalletia_UpdateUserOptions(val name: String?, val photo: String?)
