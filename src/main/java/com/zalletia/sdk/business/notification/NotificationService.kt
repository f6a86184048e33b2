package com.zalletia.sdk.business.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter

/**
 * The app's notifications: init creates the channel that they are posted on.
 */
class NotificationService private constructor() {

    fun init() {
        // Channels exist from Android 8 on; creating one that exists only updates its name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        try {
            val context = ActivityHolder.applicationContext!!
            val name = context.applicationInfo.loadLabel(context.packageManager).toString()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    companion object {
        private const val CHANNEL_ID = "zalletia_default"
        private val instance = NotificationService()

        fun getInstance(): NotificationService = instance
    }
}
