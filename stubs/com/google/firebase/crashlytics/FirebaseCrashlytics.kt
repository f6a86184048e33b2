// Stand-in for Firebase Crashlytics: prints the user id and custom keys, and keeps the recorded
// exceptions in memory (readable by the tests) and prints each one.
package com.google.firebase.crashlytics

import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {
    val recordedExceptions: MutableList<Throwable> = CopyOnWriteArrayList()

    fun setUserId(identifier: String?) {
        println("Crashlytics: userId=$identifier")
    }

    fun setCustomKey(key: String, value: String) {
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
