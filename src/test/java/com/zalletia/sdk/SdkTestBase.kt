package com.zalletia.sdk

import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zalletia.sdk.business.AppContext
import com.zalletia.example.GameActivity
import com.zalletia.server.GameServer
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the server stand-in and the game's activity, as the example does, and waits for the script's answers. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var server: GameServer

    @Before
    fun startGame() {
        server = GameServer.start()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("api_url" to server.url))
        // The SDK outlives a test under Robolectric, so a later test's server is set as well as fetched.
        AppContext.apiUrl.value = server.url
        Cocos2dxJavascriptJavaBridge.lines.clear()
        Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until evalString gets the answer to idx, and returns that line. */
    fun answer(idx: String): String {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Cocos2dxJavascriptJavaBridge.lines.firstOrNull { it.startsWith("cc.fmax.onNativeCallback($idx,") }?.let { return it }
            Thread.sleep(20)
        }
        fail("no answer to $idx in ${Cocos2dxJavascriptJavaBridge.lines}")
        throw AssertionError()
    }
}
