// Stand-in for Firebase Analytics: an app instance id made once per process, the user id, and the
// logged events kept in memory (readable by the example and tests) and printed.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    private val instanceId = UUID.randomUUID().toString().replace("-", "")

    val loggedEvents: MutableList<Pair<String, Bundle?>> = CopyOnWriteArrayList()

    @Volatile
    var recordedUserId: String? = null
        private set

    val appInstanceId: Task<String> get() = Tasks.forResult(instanceId)

    fun setUserId(id: String?) {
        recordedUserId = id
        println("FirebaseAnalytics: userId=$id")
    }

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
        println("FirebaseAnalytics: logEvent $name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
