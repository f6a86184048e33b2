// Stand-in for Firebase Analytics: an app instance id made once per process; the user id is printed.
package com.google.firebase.analytics

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAnalytics private constructor() {
    private val instanceId = UUID.randomUUID().toString().replace("-", "")

    val appInstanceId: Task<String> get() = Tasks.forResult(instanceId)

    fun setUserId(id: String?) {
        println("FirebaseAnalytics: userId=$id")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
