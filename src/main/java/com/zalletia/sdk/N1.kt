package com.zalletia.sdk

import java.io.File

/**
 * The game's data file: the data as UTF-8 text, which the server keeps and hands back as it is.
 */
object N1 {

    /** Writes [data] to the file at [path]; returns null, or the error's message. */
    @JvmStatic
    fun c(data: String, path: String): String? = try {
        File(path).writeText(data)
        null
    } catch (t: Throwable) {
        t.toString()
    }

    /** Reads the file at [path]: [data, null], or [null, the error's message]. */
    @JvmStatic
    fun d(path: String): Array<String?> = try {
        arrayOf(File(path).readText(), null)
    } catch (t: Throwable) {
        arrayOf(null, t.toString())
    }
}
