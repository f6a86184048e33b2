// Stand-in for the Cocos2d-x host: Cocos2dxActivity (the game's activity; its GL thread is the UI
// thread here) and Cocos2dxJavascriptJavaBridge (each script line evaluated is recorded in
// `lines`, which callers may read and clear, and printed).
package org.cocos2dx.lib

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList

open class Cocos2dxActivity : Activity() {
    fun runOnGLThread(runnable: Runnable) {
        runOnUiThread(runnable)
    }
}

object Cocos2dxJavascriptJavaBridge {
    @JvmStatic
    val lines: MutableList<String> = CopyOnWriteArrayList()

    @JvmStatic
    fun evalString(value: String) {
        lines.add(value)
        println(value)
    }
}
