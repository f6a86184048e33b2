/*
 * Checks that with the auto-start flag set in the app's meta-data, setting up the first activity
 * alone makes the SDK init and log in against a local game server, without any plugin call.
 */
package com.zalletia.sdk

import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zalletia.example.GameActivity
import com.zalletia.sdk.business.AppContext
import com.zalletia.server.GameServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    @Test
    fun withAutoStartTheFirstActivityInitsAndLogsIn() {
        val server = GameServer.start()
        // The default api_url points the SDK at the local server.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("api_url" to server.url))
        val app = RuntimeEnvironment.getApplication()
        // The meta-data is edited before the activity is built, so the flag is already set when
        // the SDK reads it on start.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("zalletia_res_AUTO_START", "1")
        Robolectric.buildActivity(GameActivity::class.java).setup()
        val end = System.currentTimeMillis() + 15_000
        // This loop polls login for up to 15 s, running the main looper between checks.
        while (!AppContext.loginSession.isLoggedIn() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The server is stopped before the asserts, so it is stopped even when an assert fails.
        server.stop()
        assertTrue(AppContext.loginSession.isLoggedIn())
        assertTrue(server.events.any { it.first == "/sdk/user/login" })
    }
}
