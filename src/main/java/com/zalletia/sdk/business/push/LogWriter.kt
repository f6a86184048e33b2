package com.zalletia.sdk.business.push

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.executor.TaskQueue
import com.zalletia.sdk.common.http.HttpBody
import com.zalletia.sdk.common.http.HttpClient
import com.zalletia.sdk.common.http.HttpRequest
import java.io.File

/**
 * POSTs log lines (a JSON text to a server path) one at a time, in order, on [executor]. Lines not yet
 * answered stay in a file named after [name], so a line that found no server goes out with the next
 * line or on the next start.
 */
internal class LogWriter(private val name: String, private val executor: TaskQueue) {
    private val pending = ArrayDeque<String>()
    private var file: File? = null
    private var sending = false

    /** Takes back the lines that an earlier run left unsent and sends them. */
    fun initialize() {
        executor.execute {
            val saved = File(ActivityHolder.applicationContext!!.filesDir, "zalletia_log_$name")
            file = saved
            if (saved.exists()) {
                pending.addAll(saved.readLines().filter { it.isNotEmpty() })
            }
            sendNext()
        }
    }

    fun addLog(path: String, json: String) {
        executor.execute {
            // One line per log: the path, a tab, then the JSON, which holds no raw tab or newline.
            pending.addLast("$path\t$json")
            sendNext()
            save()
        }
    }

    private fun save() {
        file?.writeText(pending.joinToString("\n"))
    }

    private fun sendNext() {
        val line = pending.firstOrNull()
        if (sending || line == null) {
            return
        }
        sending = true
        val request = HttpRequest("POST", AppContext.sdkUrl(line.substringBefore('\t')))
        request.setBody(HttpBody("application/json; charset=utf-8", line.substringAfter('\t').toByteArray()))
        HttpClient.send(request) { error, _ ->
            executor.execute {
                sending = false
                // Any answer, whatever its status, ends the line; with none it waits for the next try.
                if (error == null) {
                    pending.removeFirst()
                    sendNext()
                    save()
                }
            }
        }
    }
}
