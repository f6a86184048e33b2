package com.zalletia.sdk.helper

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.zalletia.sdk.common.ActivityHolder

/** What the SDK tells its server about the app and the device. */
object DeviceInfoHelper {
    /** The host app's package name. */
    fun getAppId(): String = ActivityHolder.applicationContext!!.packageName

    /** Whether the build renamed the SDK's classes (a shrinker such as ProGuard ran). */
    fun getProguard(): Boolean = DeviceInfoHelper::class.java.name != "com.zalletia.sdk.helper.DeviceInfoHelper"

    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** The slower facts, read off the main thread: "<cpu cores>,<total memory in MB>". */
    fun getDeferredInfo(): String {
        val manager = ActivityHolder.applicationContext!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        return "${Runtime.getRuntime().availableProcessors()},${memory.totalMem / (1024 * 1024)}"
    }
}
