// Stand-in for Firebase Crashlytics: keeps the user id, custom keys and recorded exceptions in
// memory (readable by the example and tests) and prints each one.
package com.google.firebase.crashlytics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {
    val recordedExceptions: MutableList<Throwable> = CopyOnWriteArrayList()
    val customKeys: MutableMap<String, String> = ConcurrentHashMap()

    @Volatile
    var recordedUserId: String? = null
        private set

    fun setUserId(identifier: String?) {
        recordedUserId = identifier
        println("Crashlytics: userId=$identifier")
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        println("Crashlytics: $key=$value")
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
        println("Crashlytics: recordException $throwable")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
