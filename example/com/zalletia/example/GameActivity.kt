package com.zalletia.example

import android.content.Intent
import android.os.Bundle
import com.zalletia.sdk.Zalletia_SDK
import org.cocos2dx.lib.Cocos2dxActivity

/** The game's activity: it hands the SDK the lifecycle hooks that the SDK needs, as a Cocos game does. */
class GameActivity : Cocos2dxActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Zalletia_SDK.onCreate(this)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Zalletia_SDK.onActivityResult(requestCode, resultCode, data)
    }
}
