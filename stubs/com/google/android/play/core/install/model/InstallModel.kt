// Stand-in for Play Core's in-app update model constants: ActivityResult, AppUpdateType,
// InstallStatus and UpdateAvailability.
package com.google.android.play.core.install.model

object ActivityResult {
    const val RESULT_IN_APP_UPDATE_FAILED = 1
}

object AppUpdateType {
    const val FLEXIBLE = 0
    const val IMMEDIATE = 1
}

object InstallStatus {
    const val UNKNOWN = 0
    const val INSTALLED = 4
    const val DOWNLOADED = 11
}

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
    const val DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3
}
