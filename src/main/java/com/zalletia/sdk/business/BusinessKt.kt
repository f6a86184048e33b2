/*
 * Top-level helpers that read the app's manifest meta-data into an AdUnitConfig, build an
 * AppConfig of device details, keep a shared code-to-event map, post dialogs and toasts onto the
 * UI thread through TaskExecutor, and ask the server whether this device is whitelisted. Outcomes
 * reach callers as EventDispatcher events: runSafely turns a thrown error into a failed dispatch,
 * and checkDeviceWhitelist dispatches its eventId with true or false. buildDeviceInfo returns
 * before its background fields are filled, so an AppConfig read soon after may still lack them.
 */
package com.zalletia.sdk.business

import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.CommonConfig
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.DeviceUtils
import com.zalletia.sdk.common.util.JsonUtil
import com.zalletia.sdk.common.util.CryptoUtil
import com.zalletia.sdk.helper.DeviceInfoHelper
import com.zalletia.sdk.helper.DisplayHelper
import com.zalletia.sdk.helper.dialog.DialogManager
import com.zalletia.sdk.helper.dialog.MessageDialog
import java.util.concurrent.ConcurrentHashMap

@JvmField
val eventMap: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()

fun getSdkTag(): String {
    return CommonConfig.sdkTag
}

fun loadAppInfo(): AdUnitConfig {
    // ActivityHolder.applicationContext must be set before this runs, or the !! throws.
    val context = ActivityHolder.applicationContext!!
    val packageManager = context.packageManager
    val packageInfo = packageManager.getApplicationInfo(
        ActivityHolder.applicationContext!!.packageName,
        PackageManager.GET_META_DATA
    )
    // Android leaves metaData null when the application declares no meta-data entries; the lookups
    // below rely on it being present.
    val bundle = packageInfo.metaData
    // Absent keys become empty strings, not null, here and in the reads below.
    val sdkKey = bundle["zalletia_res_APP_KEY"]?.toString() ?: ""
    val adKey = bundle["zalletia_res_AF_DEV_KEY"]?.toString() ?: ""
    // The decrypted bytes, read as text, become the salt passed into AdUnitConfig.
    val iv = CryptoUtil.decrypt(sdkKey, adKey)
    val sdkSalt = iv.decodeToString()
    AppContext.applyMetaData(packageInfo.metaData)
    // Only the exact value "1" turns auto start on; any other value, or no entry, gives false.
    val autoStart = packageInfo.metaData["zalletia_res_AUTO_START"]?.toString() == "1"
    val adBannerUnionId = packageInfo.metaData["zalletia_res_AD_BANNER_UNION_ID"]?.toString() ?: ""
    val adOpenUnionId = packageInfo.metaData["zalletia_res_AD_APP_OPEN_UNION_ID"]?.toString() ?: ""
    val adRewardUnionId = packageInfo.metaData["zalletia_res_AD_REWARD_UNION_ID"]?.toString() ?: ""
    val adInterUnionId = packageInfo.metaData["zalletia_res_AD_INTER_UNION_ID"]?.toString() ?: ""
    val adAdmobRewardUnionId = packageInfo.metaData["zalletia_res_AD_ADMOB_REWARD_UNION_ID"]?.toString() ?: ""
    val adAdmobInterUnionId = packageInfo.metaData["zalletia_res_AD_ADMOB_INTER_UNION_ID"]?.toString() ?: ""
    val gameId = packageInfo.metaData["zalletia_res_APP_ID"]?.toString() ?: ""
    val channelId = packageInfo.metaData["zalletia_res_APP_PARAM1"]?.toString() ?: ""
    return AdUnitConfig(
        gameId, sdkKey, channelId, sdkSalt, "", autoStart, adBannerUnionId, adOpenUnionId, adRewardUnionId,
        adInterUnionId, adAdmobRewardUnionId, adAdmobInterUnionId
    )
}
fun buildDeviceInfo(): AppConfig {
    val appId = DeviceInfoHelper.getAppId()
    val osVersion = Build.VERSION.RELEASE
    val proguard = DeviceInfoHelper.getProguard()
    val deviceModel = DeviceInfoHelper.getDeviceModel()
    val deviceInfo = AppConfig(
        appId, osVersion, proguard, deviceModel
    )
    // deferredInfo and displayInfo are set on a background task after this function has returned,
    // so a caller reading them straight away may see their initial values.
    TaskExecutor.execute {
        deviceInfo.deferredInfo = DeviceInfoHelper.getDeferredInfo()
        deviceInfo.displayInfo = DisplayHelper.getDisplayInfo(ActivityHolder.applicationContext!!)
    }
    return deviceInfo
}
fun showDialog(content: String, cancelable: Boolean) {
    TaskExecutor.runOnUi {
        MessageDialog(content, cancelable, null, false).show()
    }
}
/**
 * The first call shows the dialog without text; message is used only when the dialog is already
 * showing, to replace its text.
 */
fun showDialogMessage(message: String? = null) {
    TaskExecutor.runOnUi {
        if (!DialogManager.instance.isShowing) {
            DialogManager.instance.show()
        } else {
            DialogManager.instance.updateMessage(message)
        }
    }
}
fun dismissDialog() {
    // Posts the one shared DismissDialogAction object instead of creating a new lambda on each
    // call.
    TaskExecutor.runOnUi(DismissDialogAction)
}
fun getSdkRegion(): String {
    return CommonConfig.sdkRegion
}
fun getSdkChannel(): String {
    return CommonConfig.sdkChannel
}
fun getEventMap(): ConcurrentHashMap<Int, Int> {
    return eventMap
}
fun putEventMapping(code: Int, event: Int) {
    eventMap[code] = event
}
fun removeEventMapping(code: Int) {
    eventMap.remove(code)
}
fun showToast(txt: String) = TaskExecutor.runOnUi {
    Toast.makeText(
        ActivityHolder.applicationContext!!,
        txt,
        Toast.LENGTH_SHORT
    ).show()
}
/**
 * Inline, so fn may return from the enclosing function; any Throwable, Errors included, is
 * reported and then becomes a failed dispatch of event instead of escaping to the caller.
 */
inline fun runSafely(event: Int, fn: () -> Unit) {
    try {
        fn()
    } catch (t: Throwable) {
        ErrorReporter.report(t)
        EventDispatcher.dispatch(event, isSuccessful = false)
    }
}

fun checkDeviceWhitelist(eventId: Int) {
    // A timeout of Int.MAX_VALUE milliseconds lets the request wait as long as the server takes.
    val request = HttpRequest(
        method = "POST",
        url = AppContext.sdkUrl("/sdk/api/checkWhiteDevice"),
        timeoutMs = Int.MAX_VALUE
    )
    // The data field is a comma-led string, e.g. appId "a1" with no displayInfo yet gives ",a1,",
    // sent through DualString so its encoded form travels with it.
    ApiClient.request(
        request,
        mapOf(
            "data" to DualString(
                "," + AppContext.getCachedAppConfig().appId + "," + (AppContext.getCachedAppConfig().displayInfo ?: "")
            )
        ),
        0
    ) { error, response, params ->
        if (error != null) {
            EventDispatcher.dispatch(eventId, false)
        } else {
            // A response without error must carry a JSON body here; otherwise the !! throws.
            val body = response!!.jsonBody()!!
            val content = JsonUtil.getObject(body, "content")
            val result = content?.let { JsonUtil.getString(it, "result") }
            if (result.isNullOrEmpty()) {
                EventDispatcher.dispatch(eventId, false)
            } else {
                // The first two characters precede the encoded payload
                val white = DeviceUtils.decode(result.substring(2))
                // The decoded text is split on "_^" and its second piece is compared with the
                // request's "did" parameter; if decode yields null, no event is dispatched.
                white?.split("_^")
                    ?.let {
                        if (it[1] == params["did"]) {
                            EventDispatcher.dispatch(eventId, true)
                        } else {
                            EventDispatcher.dispatch(eventId, false)
                        }
                    }
            }
        }
    }
}
