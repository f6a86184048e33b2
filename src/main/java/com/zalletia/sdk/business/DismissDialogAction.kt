/*
 * Reusable function object that dismisses the shared DialogManager dialog.
 */
package com.zalletia.sdk.business

import com.zalletia.sdk.helper.dialog.DialogManager

object DismissDialogAction : () -> Unit {
    override fun invoke() {
        DialogManager.instance.dismiss()
    }

}
