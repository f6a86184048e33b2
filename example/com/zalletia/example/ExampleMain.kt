package com.zalletia.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zalletia.sdk.Zalletia_CocosPlugin
import com.zalletia.server.GameServer
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Modifier
import kotlin.system.exitProcess

/**
 * Runs a game script against the SDK, with Robolectric as the device: `ExampleMain <script>`. Each line
 * of the script is a plugin method and its arguments separated by spaces (`null` for a null); every line
 * that reaches evalString is printed. Every screen that the SDK starts for a result is answered with
 * RESULT_OK through the game's activity, as the player accepting it on a device.
 */
object ExampleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("example.script", File(args[0]).absolutePath)
        val result = JUnitCore.runClasses(ExampleHost::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The host: Robolectric's sandbox runs it, so the game's activity and the SDK see an Android device. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleHost {
    private lateinit var activity: GameActivity

    @Test
    fun run() {
        val server = GameServer.start()
        // The game's products: in the store's console (price, title) and on the server (type).
        BillingClient.addProduct("p1", 990_000, "USD", "Gem pack")
        BillingClient.addProduct("p2", 4_990_000, "USD", "No ads")
        server.addProduct("p1", 1)
        server.addProduct("p2", 2)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("api_url" to server.url))
        activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        File(System.getProperty("example.script")!!).readLines().forEachIndexed { index, line ->
            if (line.isNotBlank()) {
                call(line.trim().split(Regex("\\s+")), (index + 1).toString())
            }
        }
        waitFor(500) { false }
        server.stop()
    }

    /** Calls the plugin by reflection, as the Cocos bridge does, and waits for the answer to idx. */
    private fun call(words: List<String>, idx: String) {
        val args = words.drop(1).map { if (it == "null") null else it }
        val method = Zalletia_CocosPlugin::class.java.methods.first {
            it.name == words[0] && Modifier.isStatic(it.modifiers) &&
                (it.parameterCount == args.size || it.parameterCount == args.size + 1)
        }
        val withIdx = method.parameterCount == args.size + 1
        val values = (if (withIdx) args + idx else args).mapIndexed { i, value ->
            if (method.parameterTypes[i] == Int::class.javaPrimitiveType) value!!.toInt() else value
        }
        val returned = method.invoke(null, *values.toTypedArray())
        if (method.returnType != Void.TYPE) {
            println("${words[0]} returned $returned")
        }
        waitFor(if (withIdx) 15_000 else 500) { line ->
            line.startsWith("cc.fmax.onNativeCallback($idx,")
        }
    }

    /**
     * Runs the main looper, answering the screens started for a result, until a new evalString line
     * matches, or the time is up.
     */
    private fun waitFor(millis: Long, match: (String) -> Boolean) {
        val seen = Cocos2dxJavascriptJavaBridge.lines.size
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent())
            }
            if (Cocos2dxJavascriptJavaBridge.lines.drop(seen).any(match)) {
                return
            }
            Thread.sleep(20)
        }
    }
}
