/*
 * Exposes static entry points that the Cocos JavaScript side calls to drive Zalletia_SDK. Each one
 * turns loosely typed input (nullable strings, JSON text, ints used as flags) into SDK arguments
 * and forwards them. Methods taking an idx hand the SDK a completion lambda that ends in callback,
 * which hops to the GL thread through a reflectively found runOnGLThread and evaluates a
 * JavaScript callback. chargeSetCallback instead installs a standing charge listener that reports
 * through callbackCharge. Getters answer synchronously with plain strings or ints, and
 * ActivityHolder.activity must already hold the Cocos activity whenever a callback is delivered.
 */
package com.zalletia.sdk

import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.util.JsonParser
import com.zalletia.sdk.common.util.JsonUtil
import io.github.aakira.napier.Napier
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONArray
import java.lang.reflect.Method
import kotlin.jvm.JvmStatic

/**
 * Bridge between the Cocos JavaScript layer and Zalletia_SDK. Calls that take an idx answer through
 * callback(), which passes [ret, msg, data] to cc.fmax.onNativeCallback on the GL thread.
 */
object Zalletia_CocosPlugin {

    @JvmStatic
    fun init(
        jsonMap: String?,
        idx: String
    ) {
        // A null jsonMap, or one that parse rejects with null, falls back to options built from an
        // empty string, so init always reaches the SDK.
        val options = jsonMap?.let { Zalletia_InitOptions.parse(it) } ?: Zalletia_InitOptions("")
        Zalletia_SDK.init(options) { ret: Int, msg: String, data: Zalletia_DataInit? ->
            Napier.d { "CocosPlugin init data: ${data}" }
            // The same idx passed in is echoed back so the JavaScript side can match this answer
            // to its request.
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun charge(
        productId: String,
        consumeExt: String?
    ) {
        Zalletia_SDK.charge(
            Zalletia_ChargeOptions(
                productId = productId,
                consumeExt = consumeExt
            )
        )
    }

    @JvmStatic
    fun chargeProducts(jsonArray: String?, idx: String) {
        try {
            // Any parse failure is caught below and only reported, so the SDK is not called and no
            // answer is sent for idx.
            val array = JSONArray(jsonArray)
            val productIds = buildList {
                for (i in 0 until array.length()) {
                    // Entries for which optString yields the null fallback are skipped, so the
                    // list can be shorter than the array.
                    val item = array.optString(i, null)
                    if (item != null) {
                        add(item)
                    }
                }
            }
            Zalletia_SDK.chargeProducts(productIds) { ret, msg, data ->
                callback(idx, ret, msg, data)
            }
        } catch (ex: Throwable) {
            // Errors are reported, not rethrown, so a malformed argument never propagates back
            // into the bridge call.
            ErrorReporter.report(ex)
        }
    }

    @JvmStatic
    fun chargeSetCallback() {
        // No idx is involved: every charge result is posted through callbackCharge to a fixed
        // JavaScript handler, for as long as the SDK keeps this listener.
        Zalletia_SDK.chargeSetCallback() { ret, msg, data ->
            callbackCharge(ret, msg, data)
        }
    }

    @JvmStatic
    fun customLogin(
        type: String,
        idx: String
    ) {
        Zalletia_SDK.customLogin(
            type
        ) { ret: Int, msg: String, data: Zalletia_DataLogin? ->
            Napier.d { "CocosPlugin customLogin: ${data}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun customLoginToken(idx: String) {
        Zalletia_SDK.customLoginToken { ret, msg, data ->
            Napier.d { "CocosPlugin customLoginToken: ${data}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun dataRead(idx: String) {
        Zalletia_SDK.dataRead { ret, msg, data ->
            Napier.d("CocosPlugin dataRead ret - $ret")
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun dataSave(d: String) {
        Zalletia_SDK.dataSave(d)
    }

    @JvmStatic
    fun fullVideoAdPreload() {
        Zalletia_SDK.fullVideoAdPreload()
    }

    @JvmStatic
    fun fullVideoAdShow(pname: String?, idx: String) {
        // The first argument is always an empty string here, and a null pname becomes an empty
        // string too.
        Zalletia_SDK.fullVideoAdShow("", pname ?: "") { ret, msg, data ->
            Napier.d { "CocosPlugin fullVideoAdShow callback data: ${ret}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun getLinkedList(): String {
        // Joins with a bare comma, so ["a", "b"] gives "a,b" and an empty list gives an empty
        // string.
        return Zalletia_SDK.linkedList.joinToString(",")
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        return Zalletia_SDK.privacyURL
    }

    @JvmStatic
    fun getUser(): String {
        // The text is whatever toString of the user object produces.
        return Zalletia_SDK.user.toString()
    }

    @JvmStatic
    fun getUserURL(): String {
        return Zalletia_SDK.userURL
    }

    @JvmStatic
    fun logout(idx: String) {
        Zalletia_SDK.logout { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun rewardAdPreLoad(idx: String) {
        Zalletia_SDK.rewardAdPreload { ret, msg, data ->
            Napier.d { "CocosPlugin rewardAdPreLoad callback data: ${ret}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun rewardAdShow(pname: String?, idx: String) {
        Zalletia_SDK.rewardAdShow(pname = pname ?: "") { ret, msg, data ->
            Napier.d { "CocosPlugin rewardAdShow callback data: ${ret}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun updateUser(
        name: String?,
        photo: String?,
        idx: String
    ) {
        Zalletia_SDK.updateUser(
            Zalletia_UpdateUserOptions(
                name = name,
                photo = photo,
            )
        ) { ret, msg, data ->
            Napier.d { "CocosPlugin updateUser callback data: ${ret}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun bannerAdInit(jsonArray: String?) {
        // A null argument or options that parse rejects are dropped without logging or callback.
        if (jsonArray == null) {
            return
        }
        val options = Zalletia_BannerOptions.parse(jsonArray)
        if (options != null) {
            Zalletia_SDK.bannerAdInit(options)
        }
    }

    @JvmStatic
    fun bannerAdShow(jsonArray: String?) {
        try {
            val array = JSONArray(jsonArray)
            val list = buildList {
                for (i in 0 until array.length()) {
                    // Same filtering as in chargeProducts: entries that optString cannot supply
                    // are left out.
                    array.optString(i, null)?.let {
                        add(it)
                    }
                }
            }
            Zalletia_SDK.bannerAdShow(list)
        } catch (ex: Throwable) {
            ErrorReporter.report(ex)
        }
    }

    @JvmStatic
    fun bannerAdFitHeightPx(): Int {
        return Zalletia_SDK.bannerAdFitHeightPx()
    }

    @JvmStatic
    fun appOpenAdLoad() {
        Zalletia_SDK.appOpenAdLoad()
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, idx: String) {
        Zalletia_SDK.appOpenAdStart(pname) { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun appOpenAdStop() {
        Zalletia_SDK.appOpenAdStop()
    }

    @JvmStatic
    fun lbGlobalQuery(up: Int, idx: String) {
        // Only 1 maps to true; 0, 2 or -1 all map to false.
        Zalletia_SDK.lbGlobalQuery(up == 1) { ret, msg, data ->
            Napier.d { "CocosPlugin lbGlobalQuery callback - $ret" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun lbQueryInit(s: String?) {
        if (s == null) {
            Napier.e { "CocosPlugin lbQueryInit options empty" }
            return
        }
        // Unlike bannerAdInit, both rejected cases here are logged before returning.
        val options = Zalletia_LbQueryInitOptions.parse(s)
        if (options == null) {
            Napier.e { "CocosPlugin lbQueryInit option invalid - $s" }
            return
        }
        Zalletia_SDK.lbQueryInit(options)
    }

    @JvmStatic
    fun lbScore(score: Int) {
        Zalletia_SDK.lbScore(score)
    }

    @JvmStatic
    fun link(type: String, idx: String) {
        Zalletia_SDK.link(type) { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun linkSwitch(ok: Int, idx: String) {
        // Same int-to-flag rule as lbGlobalQuery: only 1 counts as true.
        Zalletia_SDK.linkSwitch(ok == 1) { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun login(idx: String) {
        Zalletia_SDK.login { ret, msg, data ->
            Napier.d { "CocosPlugin login: ${data}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun abtestConfig(idx: String) {
        Zalletia_SDK.abtestConfig { ret, msg, data ->
            Napier.d { "CocosPlugin abtest: ${data}" }
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun pushEvent(event: String?, jsonMap: String?) {
        if (event == null) {
            return
        }
        if (jsonMap == null) {
            return
        }
        // Text that JsonParser cannot read ends the call quietly, so no event is pushed.
        val map = JsonParser.parse(jsonMap) ?: return
        // Each parsed value is converted with JsonUtil.toValue and stored in a LinkedHashMap,
        // which keeps keys in the order the parsed map yields them.
        Zalletia_SDK.pushEvent(event, LinkedHashMap<String, Any?>().apply {
            for ((k, v) in map) {
                put(k, JsonUtil.toValue(v))
            }
        })
    }

    @JvmStatic
    fun requestReview() {
        Zalletia_SDK.requestReview()
    }

    @JvmStatic
    fun socialInvite(type: String?, name: String?, ext: String?, idx: String) {
        // A null type is sent as an empty string, while name and ext pass through as null.
        Zalletia_SDK.socialInvite(type = type ?: "", name = name, ext = ext) { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun socialFrom(idx: String) {
        Zalletia_SDK.socialFrom { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun socialInviteCount(name: String?, idx: String) {
        Zalletia_SDK.socialInviteCount(name) { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun socialInviteReward(idx: String) {
        Zalletia_SDK.socialInviteReward { ret, msg, data ->
            callback(idx, ret, msg, data)
        }
    }

    @JvmStatic
    fun chargeFinish(orderSn: String) {
        Zalletia_SDK.chargeFinish(orderSn)
    }

    @JvmStatic
    fun chargeRecovery() {
        Zalletia_SDK.chargeRecovery()
    }

    // Cocos2dxActivity.runOnGLThread(Runnable), resolved by reflection
    private val methodRunOnGLThread: Method by lazy {
        // Resolved once, on first use; a missing class or method throws then, from whichever
        // callback first triggers it. getDeclaredMethod sees only methods declared on
        // Cocos2dxActivity itself, not inherited ones.
        val clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity")
        clazz.getDeclaredMethod("runOnGLThread", Runnable::class.java)
    }

    fun runOnGLThread(fn: () -> Unit) {
        // The activity is read at call time; Method.invoke throws if it is null or not a
        // Cocos2dxActivity.
        val activity = ActivityHolder.activity
        val runnable = Runnable(fn)
        methodRunOnGLThread.invoke(activity, runnable)
    }

    fun callback(
        idx: String,
        ret: Int,
        msg: String,
        data: Any?
    ) {
        // An empty idx means the caller wants no answer, so nothing is scheduled.
        if (idx.length > 0) {
            runOnGLThread {
                // The list is built inside the GL-thread task, so serialisation happens there too,
                // not on the SDK's calling thread.
                val jsonText = JsonUtil.toJson(listOf(ret, msg, data)).toString()
                // idx is pasted raw into the script, so it must be valid JavaScript on its own: an
                // idx of "7" yields cc.fmax.onNativeCallback(7, …).
                Cocos2dxJavascriptJavaBridge.evalString("cc.fmax.onNativeCallback(${idx}, ${jsonText})")
            }
        }
    }

    fun callbackCharge(ret: Int, msg: String, data: Any?) {
        runOnGLThread {
            // Unlike callback there is no idx check; every charge result is posted.
            val jsonText = JsonUtil.toJson(listOf(ret, msg, data)).toString()
            Cocos2dxJavascriptJavaBridge.evalString("cc.fmax.onNativeChargeCallback(${jsonText})")
        }
    }
}
