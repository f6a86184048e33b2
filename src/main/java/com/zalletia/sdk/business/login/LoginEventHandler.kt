/*
 * Handles the SDK's login and logout events. createEventHandlers enables CanLogout and binds Login
 * (after Init) to callLogin and Logout (after CanLogout) to callLogout; the hook, update and link
 * managers then append their own bindings to the same list. callLogin reuses an active session,
 * then a cached user, and otherwise starts a task for a chosen or configured login type.
 * handleLoginSuccess and handleLoginFail report results on an event id, which defaults to Login.
 * trackLoginEvent sends login and registration analytics and records per-uid whether the user has
 * been seen.
 */
package com.zalletia.sdk.business.login

import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.EventType
import com.zalletia.sdk.business.StorageKeys
import com.zalletia.sdk.business.TextKey
import com.zalletia.sdk.business.eventHookCanNotLogout
import com.zalletia.sdk.business.push.EventDispatcher as TrackEventDispatcher
import com.zalletia.sdk.business.push.EventParam
import com.zalletia.sdk.business.push.EventType as TrackEventType
import com.zalletia.sdk.common.Platform
import com.zalletia.sdk.common.event.Event
import com.zalletia.sdk.common.event.EventBinding
import com.zalletia.sdk.common.event.EventDefinition
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.event.EventHandler
import com.zalletia.sdk.common.event.EventHandlerContext
import com.zalletia.sdk.common.logger.SdkLogger
import com.zalletia.sdk.common.storage.LocalStorage

class LoginEventHandler : EventHandler {
    companion object {
        private val logger = SdkLogger(LoginEventHandler::class)
    }

    /** 登录状态存储 */
    val loginState: LoginStore = LoginStore(this)

    /** 登录钩子 */
    private val loginHook = LoginHook(this)

    /**
     * updateManager takes no reference to this handler; it only adds bindings in
     * createEventHandlers.
     */
    private val updateManager = UpdateManager()

    private val linkManager = LinkManager(this)

    /**
     * callLogout calls this too. It touches only the session and the Login and PlatformLogin
     * dispatcher states; the cached store is cleared separately through loginState.clear().
     */
    fun resetLoginState() {
        // 清除会话
        AppContext.loginSession.clear()
        EventDispatcher.reset(EventType.Login.ordinal, EventType.PlatformLogin.ordinal)
    }

    override fun getEventDefinitions(): List<EventDefinition<*>> {
        return listOf()
    }

    override fun createEventHandlers(): List<Event<*, *>> {
        // CanLogout is enabled before the bindings are built, because the Logout binding names
        // CanLogout in its after clause.
        EventDispatcher.setState(
            EventType.CanLogout.ordinal,
            isEnabled = true
        )
        val result = mutableListOf<Event<*, *>>(
            EventBinding(EventType.Login.ordinal, ::callLogin, ::eventHookCanNotLogout)
                .after(EventType.Init.ordinal),
            EventBinding(EventType.Logout.ordinal, ::callLogout)
                .after(EventType.CanLogout.ordinal)
        )
        // Order matters only for the list: the two core bindings come first, then each helper
        // appends its own into the same mutable list.
        loginHook.register(result)
        updateManager.registerHandlers(result)
        linkManager.register(result)
        return result
    }


    private fun callLogin(
        event: Int,
        data: String?,
        context: EventHandlerContext
    ) {
        logger.log { "callLogin" }
        // An active session skips every task and reports success straight away with the current
        // session data.
        if (AppContext.loginSession.isLoggedIn()) {
            logger.log { "callLogin,logined,uid=${AppContext.loginSession.uid}" }
            handleLoginSuccess()
            return
        }
        // 是否由调用方指定了登录方式
        var typeGiven = true
        // A null or "token" argument first tries the cached user through a Firebase task. With no
        // cached user, "token" fails at once with ret 0 and never falls back, while null goes on
        // to the configured types.
        if (data == null || data == "token") {
            // 从本地获取用户信息，优先
            val cachedUser = LoginStore.currentUser()
            logger.log { "callLogin,currentUser - ${cachedUser?.describe()}" }
            if (cachedUser != null) {
                FirebaseLoginTask(this).start(cachedUser, "firebase")
                return
            }
            if (data == "token") {
                handleLoginFail(0)
                return
            }
        }
        // 未指定登录方式时取配置中的第一个
        val loginTypeId =
            data
                ?: AppContext.adUnitConfig
                    .loginTypes().firstOrNull()
                    .also { typeGiven = false }
        // The id is data, or the first configured type when data is null; the also block then sets
        // typeGiven to false even if the config list is empty. An id that is absent or that
        // LoginType.parse cannot parse falls back to SdkLoginTask.
        val loginType = loginTypeId?.let { LoginType.parse(it) }
        if (loginType != null) {
            // 触发对应方式的登录
            LoginTypeTask(this, loginType).start(typeGiven)
        } else {
            // 没有对应的Task，则使用默认Sdk登录
            SdkLoginTask(this).start(typeGiven)
        }
    }

    private fun callLogout(
        event: Int,
        data: Any?,
        context: EventHandlerContext
    ) {
        // 用户方式登出
        LoginStore.currentUser()?.logout()
        // 重置登录会话
        resetLoginState()
        // 清除缓存
        loginState.clear()

        // Logout always reports success, with ret 1, once the user logout and both clears have
        // run.
        EventDispatcher.dispatch(
            event,
            ret = 1,
            msg = TextKey.Success.ordinal
        )
    }


    fun trackLoginEvent(loginType: String, regType: String, isNewUser: Boolean?) {
        val session = AppContext.loginSession
        val registrationTime = session.regTime.value
        val data = mutableMapOf(
            "login_type" to loginType,
            "headurl" to session.photo.value,
            "nickname" to session.displayName.value,
            "language" to Platform.language()
        )
        // regTime holds a pair; regtime is added only when its second element is false.
        if (!registrationTime.second) {
            data["regtime"] = registrationTime.first.toString()
        }
        AppContext.eventReporter()
            .sendToPath(
                "/flowsdk/event",
                mapOf("event" to "login", "data" to data)
            )
        // The window is 86,400,000 ms. A registration 2 hours ago is 7,200,000 ms old, so a reg
        // event is sent too; one 25 hours ago is not.
        if (System.currentTimeMillis() - registrationTime.first <= (1000 * 3600 * 24)) {
            // 注册一天以内则上报注册事件
            val regData = data.toMutableMap()
            regData["reg_type"] = regType
            regData.remove("login_type")
            AppContext.eventReporter()
                .sendToPath(
                    "/flowsdk/event",
                    mapOf("event" to "reg", "data" to regData)
                )
        }

        val newUserKey = StorageKeys.existedKey(session.uid.value ?: "")
        // An explicit isNewUser wins. Otherwise the user counts as new while the stored key is
        // absent. The key is written after Reg or Login, so later logins track as Login.
        val taNewUser = isNewUser ?: !LocalStorage.getInstance()!!.contains(newUserKey)
        val extraParam = mapOf(
            EventParam.UserId to session.uid.value,
            EventParam.UserMethod to regType,
            EventParam.UserRegTime to registrationTime
        )
        if (taNewUser) {
            TrackEventDispatcher.dispatch(
                TrackEventType.Reg,
                extraParam
            )
        } else {
            TrackEventDispatcher.dispatch(
                TrackEventType.Login,
                extraParam
            )
        }
        LocalStorage.getInstance()!!.putBoolean(newUserKey, true)
    }

    fun handleLoginSuccess(callEvent: Int = EventType.Login.ordinal) {
        val sessionData = AppContext.loginSession
        val loginData = sessionData.toDataLogin()
        logger.log { "handleLoginSuccessCallback,data=${loginData}" }
        // A success on another event id, such as PlatformLogin, also marks Login as set, then
        // dispatches on that id.
        if (callEvent != EventType.Login.ordinal) {
            // 非登录事件触发时，同时标记登录事件
            EventDispatcher.setState(EventType.Login.ordinal, true)
        }
        // 触发登录成功
        EventDispatcher.dispatch(
            callEvent,
            ret = 1,
            msg = TextKey.Success.ordinal,
            data = loginData
        )
    }

    /**
     * ret defaults to 0, the value callLogin passes when "token" finds no cached user.
     */
    fun handleLoginFail(
        ret: Int = 0,
        callEvent: Int = EventType.Login.ordinal
    ) {
        EventDispatcher.dispatch(
            callEvent,
            ret = ret,
            msg = TextKey.LoginFail.ordinal
        )
    }
}
