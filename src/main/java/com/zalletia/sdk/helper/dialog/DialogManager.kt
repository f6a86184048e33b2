package com.zalletia.sdk.helper.dialog

import android.app.ProgressDialog
import com.zalletia.sdk.common.ActivityHolder

/** The SDK's one busy dialog: a spinner with an optional message over the current activity. Main thread only. */
@Suppress("DEPRECATION")
class DialogManager private constructor() {
    private var dialog: ProgressDialog? = null

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    fun show() {
        val activity = ActivityHolder.activity ?: return
        dialog = ProgressDialog(activity).apply {
            setCancelable(false)
            show()
        }
    }

    fun updateMessage(message: String?) {
        dialog?.setMessage(message)
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        val instance by lazy { DialogManager() }
    }
}
