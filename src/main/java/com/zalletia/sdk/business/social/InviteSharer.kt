package com.zalletia.sdk.business.social

import android.content.Intent
import com.zalletia.sdk.business.init.AppInitializer
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.common.ErrorReporter
import com.zalletia.sdk.common.event.EventDispatcher
import com.zalletia.sdk.common.executor.TaskExecutor
import com.zalletia.sdk.common.logger.SdkLogger

/**
 * Shares an invite (an optional text and a link) through the share sheet and sends its completion
 * code to the given id: 1 once the share has started, 0 when it could not start.
 */
internal class InviteSharer(owner: Any) {

    private val logger = SdkLogger(owner::class)

    /** Facebook drops a pre-filled text from a share, so only the link goes to its app. */
    fun inviteFb(text: String, link: String, event: Int) {
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link).setPackage(FB_PACKAGE), event)
    }

    fun inviteOther(text: String, link: String, event: Int) {
        val body = if (text.isEmpty()) link else "$text\n$link"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
        share(Intent.createChooser(send, null), event)
    }

    private fun share(intent: Intent, event: Int) {
        TaskExecutor.runOnUi {
            logger.log { "share invite - $intent" }
            try {
                AppInitializer.safeStartActivity(ActivityHolder.activity!!, intent)
                EventDispatcher.dispatch(event, 1)
            } catch (t: Throwable) {
                ErrorReporter.report(t)
                EventDispatcher.dispatch(event, 0)
            }
        }
    }

    companion object {
        private const val FB_PACKAGE = "com.facebook.katana"
    }
}
