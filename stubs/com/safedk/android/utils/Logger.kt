// Stand-in for SafeDK's Logger: prints each debug line.
package com.safedk.android.utils

object Logger {
    @JvmStatic
    fun d(message: String) {
        println(message)
    }
}
