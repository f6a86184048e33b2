// Stand-in for Firebase Installations: hands out an installation auth token made once per process
// (a new one when a refresh is forced).
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstallationTokenResult(val token: String)

class FirebaseInstallations private constructor() {
    @Volatile
    private var token: String? = null

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> {
        val current = synchronized(this) {
            token.takeUnless { forceRefresh } ?: UUID.randomUUID().toString().also { token = it }
        }
        return Tasks.forResult(InstallationTokenResult(current))
    }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
