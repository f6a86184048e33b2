// Stand-in for Play Core's install state and its update listener.
package com.google.android.play.core.install

class InstallState internal constructor(private val status: Int) {
    fun installStatus() = status
}

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
