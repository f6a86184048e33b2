/*
 * Turns each call of the host and the game into an event id for EventDispatcher: base calls use
 * EventType ordinals, while ad calls add an AdEventType ordinal to a per-kind base, so all four ad
 * handlers can share one AdEventType. Calls that pass a callback go through request, and the
 * answer comes back as (ret, text, data); calls without a callback go through dispatch, or through
 * request with a null callback. The handlers are registered in onCreate, so the host calls it
 * before the game calls anything else. bannerAdFitHeightPx, dataSave and pushEvent reach their
 * objects directly rather than through the dispatcher.
 */
package com.zalletia.sdk

import android.app.Activity
import android.content.Intent
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.OnActivityResultData
import com.zalletia.sdk.business.ad.AdEventType
import com.zalletia.sdk.business.ad.AppOpenHandler
import com.zalletia.sdk.business.ad.BannerHandler
import com.zalletia.sdk.business.ad.BaseHandler
import com.zalletia.sdk.business.ad.VideoAdHandler
import com.zalletia.sdk.business.ad.VideoHandler
import com.zalletia.sdk.business.charge.ChargeFlow
import com.zalletia.sdk.business.charge.ChargeManager
import com.zalletia.sdk.business.data.DataSaver
import com.zalletia.sdk.business.data.DataUrl
import com.zalletia.sdk.business.data.TransferEventHandler
import com.zalletia.sdk.business.getEventMap
import com.zalletia.sdk.business.init.InitHandler
import com.zalletia.sdk.business.lb.LeaderboardHandler
import com.zalletia.sdk.business.login.LoginEventHandler
import com.zalletia.sdk.business.login.LoginStore
import com.zalletia.sdk.business.social.SocialInviteManager
import com.zalletia.sdk.business.social.SocialIdentity
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.util.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * The SDK's entry: the host calls onCreate and onActivityResult (resumes and pauses are tracked from
 * onCreate on), the game (through Zalletia_CocosPlugin) the rest.
 * Each call becomes an event of a handler; a callback gets the answer (ret, text, data), ret 1 being
 * success.
 */
object Zalletia_SDK {
    /**
     * An ad event id is the base plus the AdEventType ordinal; for example, the rewarded preload
     * is 1000 + VideoPreload.ordinal and the interstitial preload is 1100 + VideoPreload.ordinal.
     * The bases are 100 apart, so the ranges stay apart while AdEventType has fewer than 100
     * entries.
     */
    private const val REWARD_BASE = 1000
    private const val INTERSTITIAL_BASE = 1100
    private const val APP_OPEN_BASE = 1200
    private const val BANNER_BASE = 1300

    /**
     * Set by the first onCreate; a later activity's onCreate still replaces the held activity and
     * dispatches OnCreate, but it registers nothing again.
     */
    private var registered = false
    /**
     * Kept as a field, unlike the other handlers, because bannerAdFitHeightPx asks it directly
     * instead of sending an event.
     */
    private val bannerHandler = BannerHandler(BANNER_BASE)

    /** Takes the host's first activity; the handlers are registered once. */
    fun onCreate(activity: Activity) {
        // Set before the handlers are registered and OnCreate is dispatched, because AppContext
        // reads the manifest settings on first use and needs the host's activity attached by then.
        ActivityHolder.activity = activity
        if (!registered) {
            registered = true
            for (handler in listOf(
                InitHandler(), LoginEventHandler(), ChargeManager(), VideoHandler(REWARD_BASE),
                VideoAdHandler(INTERSTITIAL_BASE), AppOpenHandler(APP_OPEN_BASE), bannerHandler,
                TransferEventHandler(), DataUrl(), LeaderboardHandler(), SocialInviteManager()
            )) {
                EventDispatcher.register(handler)
            }
        }
        // Dispatched on every onCreate, not only the first, so the handlers see each new activity.
        EventDispatcher.dispatch(EventType.OnCreate.ordinal, activity)
    }

    /** The result also goes to the callback id that getEventMap() holds for [requestCode], once. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = OnActivityResultData(requestCode, resultCode, data)
        // Every OnActivityResult listener hears the result first, whatever its request code.
        EventDispatcher.dispatch(EventType.OnActivityResult.ordinal, result)
        // remove takes the entry out as it is read, so a second result with the same request code
        // finds no entry and reaches only the OnActivityResult listeners.
        getEventMap().remove(requestCode)?.let { EventDispatcher.dispatch(it, result) }
    }

    fun init(options: Zalletia_InitOptions, callback: (Int, String, Zalletia_DataInit?) -> Unit) {
        EventDispatcher.request(EventType.Init.ordinal, options, callback)
    }

    /** Logs in the cached user, else the first configured login type, else the SDK's own login. */
    fun login(callback: (Int, String, Zalletia_DataLogin?) -> Unit) {
        // The payload selects the login path: null for the default order, a type id for
        // customLogin, and "token" for the cached user only.
        EventDispatcher.request(EventType.Login.ordinal, null, callback)
    }

    fun customLogin(type: String, callback: (Int, String, Zalletia_DataLogin?) -> Unit) {
        EventDispatcher.request(EventType.Login.ordinal, type, callback)
    }

    /** Logs in the cached user only. */
    fun customLoginToken(callback: (Int, String, Zalletia_DataLogin?) -> Unit) {
        EventDispatcher.request(EventType.Login.ordinal, "token", callback)
    }

    fun logout(callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(EventType.Logout.ordinal, Unit, callback)
    }

    fun link(type: String, callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(EventType.Link.ordinal, type, callback)
    }

    fun linkSwitch(ok: Boolean, callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(EventType.LinkSwitch.ordinal, ok, callback)
    }

    /** The login type ids linked to the cached user. */
    val linkedList: List<String>
        get() = LoginStore.getSessions().map { it.id }

    /** The logged-in user as login answers it, or JSON null. */
    val user: JsonElement
        get() {
            val session = AppContext.loginSession
            // Not logged in gives JsonNull rather than an empty object, so the game can test for
            // null.
            if (!session.isLoggedIn()) {
                return JsonNull
            }
            return JsonUtil.toJson(session.toDataLogin())
        }

    /** The user agreement's URL (setting USER_URL). */
    val userURL: String
        get() = AppContext.setting("USER_URL")

    /** The privacy policy's URL (setting PRIVACY_URL). */
    val privacyURL: String
        get() = AppContext.setting("PRIVACY_URL")

    fun updateUser(options: Zalletia_UpdateUserOptions, callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(EventType.UpdateUser.ordinal, options, callback)
    }

    /** Charge results, of every charge and recovery, go to [callback]. */
    fun chargeSetCallback(callback: (Int, String, Zalletia_DataCharge?) -> Unit) {
        // Dispatched without a callback of its own: the handler keeps this callback and every
        // later charge result, paid or failed, is sent to it.
        EventDispatcher.dispatch(EventType.ChargeSetCallback.ordinal, callback)
    }

    /** A charge that fails is heard through the charge callback too (a paid one is heard from the verify). */
    fun charge(options: Zalletia_ChargeOptions) {
        // Only failures are handled here; a successful answer is ignored, because the verify step
        // reports the paid charge.
        EventDispatcher.request<Zalletia_DataCharge?>(EventType.Charge.ordinal, options) { ret, msg, data ->
            if (ret != 1) {
                // A failure may come without data, so ChargeFlow.unpaid builds a charge from the
                // options and the game always gets a non-null charge.
                val charge = data ?: ChargeFlow.unpaid(options)
                // Posted to the UI thread; when chargeSetCallback has not been called yet,
                // chargeCallback is null and the failure goes nowhere.
                TaskExecutor.runOnUi { AppContext.chargeCallback.value?.invoke(ret, msg, charge) }
            }
        }
    }

    fun chargeProducts(productIds: List<String>, callback: (Int, String, List<Zalletia_DataChargeProduct>?) -> Unit) {
        EventDispatcher.request(EventType.ChargeProducts.ordinal, productIds, callback)
    }

    /** The game has delivered the order [orderSn]. */
    fun chargeFinish(orderSn: String) {
        // Dispatched without a callback, so the game hears nothing back about the delivered order.
        EventDispatcher.dispatch(EventType.ChargeFinished.ordinal, orderSn)
    }

    fun chargeRecovery() {
        // A null callback means no answer; recovered charges reach the game through the charge
        // callback.
        EventDispatcher.request<Any?>(EventType.ChargeRecovery.ordinal, Unit, null)
    }

    fun dataSave(data: String) {
        // Calls DataSaver directly, with no event and no answer, so the game cannot tell whether
        // the save worked.
        DataSaver.instance.validateAndSave(data)
    }

    fun dataRead(callback: (Int, String, String?) -> Unit) {
        EventDispatcher.request(EventType.DataRead.ordinal, Unit, callback)
    }

    fun rewardAdPreload(callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(REWARD_BASE + AdEventType.VideoPreload.ordinal, Unit, callback)
    }

    fun rewardAdShow(pname: String, callback: (Int, String, String) -> Unit) {
        // Show goes through dispatch and carries the callback inside ShowOptions, so the ad
        // handler answers the game itself rather than through the dispatcher.
        EventDispatcher.dispatch(REWARD_BASE + AdEventType.VideoShow.ordinal, BaseHandler.ShowOptions(pname, callback))
    }

    fun fullVideoAdPreload() {
        // A preload with no callback: the game is not told whether the interstitial loaded.
        EventDispatcher.request<Any?>(INTERSTITIAL_BASE + AdEventType.VideoPreload.ordinal, Unit, null)
    }

    /** [scene] is not used. */
    fun fullVideoAdShow(@Suppress("UNUSED_PARAMETER") scene: String, pname: String, callback: (Int, String, String) -> Unit) {
        EventDispatcher.dispatch(INTERSTITIAL_BASE + AdEventType.VideoShow.ordinal, BaseHandler.ShowOptions(pname, callback))
    }

    fun appOpenAdLoad() {
        EventDispatcher.request<Any?>(APP_OPEN_BASE + AdEventType.VideoPreload.ordinal, Unit, null)
    }

    fun appOpenAdStart(pname: String, callback: (Int, String, String) -> Unit) {
        EventDispatcher.dispatch(APP_OPEN_BASE + AdEventType.VideoShow.ordinal, BaseHandler.ShowOptions(pname, callback))
    }

    fun appOpenAdStop() {
        // A plain EventType, not an id from APP_OPEN_BASE, so the handler that hears it is found
        // by EventType alone.
        EventDispatcher.dispatch(EventType.AdOpenAppStop.ordinal, true)
    }

    fun bannerAdInit(options: Zalletia_BannerOptions) {
        EventDispatcher.dispatch(BANNER_BASE + AdEventType.BannerInit.ordinal, options)
    }

    /** Shows the banner while [names] is not empty. */
    fun bannerAdShow(names: List<String>) {
        EventDispatcher.dispatch(BANNER_BASE + AdEventType.BannerShow.ordinal, names)
    }

    /**
     * Answers at once from the banner handler, outside the dispatcher, so the height is whatever
     * that handler holds at the time of the call.
     */
    fun bannerAdFitHeightPx(): Int = bannerHandler.fitHeightPx()

    fun lbQueryInit(options: Zalletia_LbQueryInitOptions) {
        EventDispatcher.dispatch(EventType.LbQueryInit.ordinal, options)
    }

    fun lbScore(score: Int) {
        EventDispatcher.dispatch(EventType.LbScore.ordinal, score)
    }

    fun lbGlobalQuery(up: Boolean, callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(EventType.LbGlobalQuery.ordinal, up, callback)
    }

    fun abtestConfig(callback: (Int, String, Map<String, String>?) -> Unit) {
        EventDispatcher.request(EventType.AbTestConfig.ordinal, Unit, callback)
    }

    /** The game's own event, with the session's metrics, to the server log. */
    fun pushEvent(event: String, data: Map<String, Any?>) {
        // Goes to the event tracker directly, without the dispatcher, and the true argument is
        // passed on as it stands.
        AppContext.eventReporter().trackEvent(event, data, true)
    }

    fun requestReview() {
        EventDispatcher.request<Any?>(EventType.RequestView.ordinal, Unit, null)
    }

    fun socialInvite(type: String, name: String?, ext: String?, callback: (Int, String, Any?) -> Unit) {
        // The type, name and ext travel together as one SocialIdentity payload.
        EventDispatcher.request(EventType.SocialInvite.ordinal, SocialIdentity(type, name, ext), callback)
    }

    fun socialInviteCount(name: String?, callback: (Int, String, Int?) -> Unit) {
        EventDispatcher.request(EventType.SocialInviteCount.ordinal, name, callback)
    }

    fun socialFrom(callback: (Int, String, Zalletia_DataSocialFrom?) -> Unit) {
        EventDispatcher.request(EventType.SocialFrom.ordinal, Unit, callback)
    }

    fun socialInviteReward(callback: (Int, String, Any?) -> Unit) {
        EventDispatcher.request(EventType.SocialInviteReward.ordinal, Unit, callback)
    }
}
