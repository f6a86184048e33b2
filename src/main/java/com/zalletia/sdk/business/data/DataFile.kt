package com.zalletia.sdk.business.data

import com.zalletia.sdk.N1
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier
import java.io.File

// region Data file operations

/**
 * Encode data to temporary file.
 * Returns true on success.
 */
internal fun encodeToTmpFile(data: String, userId: String): Boolean {
    return try {
        val context = ActivityHolder.applicationContext!!
        // The name is keyed by user, so users do not share a file. A later encode for the same
        // user overwrites the earlier one.
        val tmpFileName = "gdatav2_tmp#$userId"
        val tmpPath = File(context.filesDir, tmpFileName).absolutePath
        Napier.d { "encodeAndSaveDataToTmpFile, tmp=$tmpPath" }

        val err = N1.c(data, tmpPath)
        // A non-null result from N1.c is treated as an error message.
        if (err != null) throw Exception("encodeAndSaveDataToTmpFile fail,$err")

        true
    } catch (tr: Throwable) {
        ErrorReporter.report(tr)
        false
    }
}

/** Decodes the file at [filePath]; returns the data or null on failure. */
internal fun decodeTmpFile(filePath: String): String? {
    val arr = N1.d(filePath)
    return try {
        // Expects two entries: [0] data and [1] message. A message alongside data is reported, but
        // the data is still returned.
        if (arr.size != 2) throw Exception("decodeTmpFileToData,arr.size!=2")
        if (arr[0] == null) throw Exception(arr[1] ?: "decodeTmpFileToData,arr[0] null")
        if (arr[1] != null) ErrorReporter.report(Exception("decodeTmpFileToData data invalid,${arr[1]}"))
        arr[0]
    } catch (tr: Throwable) {
        ErrorReporter.report(tr)
        null
    }
}

/**
 * Rename tmp file to final file. Returns the final file path or null on failure.
 */
internal fun renameTmpFile(userId: String): String? = try {
    val context = ActivityHolder.applicationContext!!
    // The tmp file is resolved under context.filesDir, while the final file uses
    // applicationContext.filesDir.
    val tmpFile = File(context.filesDir, "gdatav2_tmp#$userId")

    val appContext = ActivityHolder.applicationContext!!
    val finalFile = File(appContext.filesDir, "gdatav2#$userId")

    // A missing tmp file is not an error: a final file left by an earlier rename is still
    // uploaded.
    if (tmpFile.exists() && !tmpFile.renameTo(finalFile)) {
        throw Exception("tryRenameTmpFileAndGetFile rename fail")
    }
    if (!finalFile.exists()) throw Exception("tryRenameTmpFileAndGetFile file not exists")

    finalFile.absolutePath
} catch (tr: Throwable) {
    ErrorReporter.report(tr)
    null
}

/** Remove final file after upload success. */
internal fun removeFile(filePath: String) {
    try {
        Napier.d { "tryRemoveFile - $filePath" }
        // The boolean returned by delete() is not checked.
        File(filePath).delete()
    } catch (tr: Throwable) {
        ErrorReporter.report(tr)
    }
}

// endregion
