// Stand-in for Play Core's in-app updates (AppUpdateManagerFactory, AppUpdateManager,
// AppUpdateInfo). No update is available unless AppUpdateManager.setUpdateAvailable says one is.
// A flexible flow downloads at once (listeners hear DOWNLOADED on the main thread) and
// completeUpdate installs it; an immediate flow stays in progress, as while Play's update screen
// is up.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Play Core's AppUpdateInfo also gives the available version code and isUpdateTypeAllowed.
 */
class AppUpdateInfo internal constructor(private val availability: Int, private val status: Int) {
    fun updateAvailability() = availability

    fun installStatus() = status
}

class AppUpdateManager internal constructor() {
    private val listeners = CopyOnWriteArrayList<InstallStateUpdatedListener>()

    val appUpdateInfo: Task<AppUpdateInfo> get() = Tasks.forResult(synchronized(Companion) { currentInfo() })

    fun registerListener(listener: InstallStateUpdatedListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
        listeners.remove(listener)
    }

    /**
     * Activity and requestCode are ignored and no screen is shown; a flexible update skips Play
     * Core's consent and download progress and reports DOWNLOADED at once.
     */
    fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) return false
        synchronized(Companion) {
            if (type == AppUpdateType.IMMEDIATE) {
                immediateInProgress = true
                return true
            }
            installStatus = InstallStatus.DOWNLOADED
        }
        val state = InstallState(InstallStatus.DOWNLOADED)
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onStateUpdate(state) } }
        return true
    }

    /**
     * Play Core installs the update and restarts the app here; this only sets INSTALLED and
     * withdraws the offer.
     */
    fun completeUpdate(): Task<Void?> = synchronized(Companion) {
        if (installStatus != InstallStatus.DOWNLOADED) {
            return Tasks.forException(IllegalStateException("No downloaded update to install"))
        }
        installStatus = InstallStatus.INSTALLED
        availableVersionCode = null
        Tasks.forResult(null)
    }

    companion object {
        private var availableVersionCode: Int? = null
        private var installStatus = InstallStatus.UNKNOWN
        private var immediateInProgress = false

        private fun currentInfo() = AppUpdateInfo(
            when {
                immediateInProgress -> UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                availableVersionCode != null -> UpdateAvailability.UPDATE_AVAILABLE
                else -> UpdateAvailability.UPDATE_NOT_AVAILABLE
            },
            installStatus
        )

        /** Test hook: the store now offers this version, as Play would after a release. */
        @JvmStatic
        fun setUpdateAvailable(versionCode: Int) = synchronized(this) {
            availableVersionCode = versionCode
            installStatus = InstallStatus.UNKNOWN
            immediateInProgress = false
        }
    }
}

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context) = AppUpdateManager()
}
