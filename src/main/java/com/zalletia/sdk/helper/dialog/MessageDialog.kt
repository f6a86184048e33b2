package com.zalletia.sdk.helper.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.zalletia.sdk.common.ActivityHolder
import com.zalletia.sdk.helper.ResourceHelper

/**
 * A message over the current activity: a notice, or with [isUpdate] an update prompt. Its OK button
 * opens [url] when there is one. With [force] there is no cancel and the dialog stays after OK.
 */
class MessageDialog(
    private val content: String,
    private val force: Boolean,
    private val url: String?,
    private val isUpdate: Boolean
) {
    fun show() {
        val activity = ActivityHolder.activity ?: return
        val title = if (isUpdate) "zalletia_res_text_ui_update_title" else "zalletia_res_text_ui_notice_title"
        val builder = AlertDialog.Builder(activity)
            .setTitle(text(activity, title))
            .setMessage(content)
            .setCancelable(!force)
            .setPositiveButton(text(activity, "zalletia_res_text_ui_button_ok"), null)
        if (!force) {
            builder.setNegativeButton(text(activity, "zalletia_res_text_ui_button_cancel"), null)
        }
        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (!url.isNullOrEmpty()) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            if (!force) {
                dialog.dismiss()
            }
        }
    }

    private fun text(context: Context, name: String) = ResourceHelper.getStringByName(context, name) ?: name
}
