// Stand-in for Firebase Remote Config: an in-memory key/value store. With no backend, the values
// in force are the in-app defaults, set through setDefaultsAsync (the example and tests use it to
// set values); fetchAndActivate completes successfully, and unknown keys read as "". As nothing is
// fetched, the fetch settings change nothing.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this

        fun setFetchTimeoutInSeconds(seconds: Long) = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig private constructor() {
    private val values = ConcurrentHashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        values.putAll(defaults.mapValues { it.value.toString() })
        return Tasks.forResult(null)
    }

    /** No remote values exist, so nothing new is activated: the task succeeds with false. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
