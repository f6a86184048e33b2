package com.zalletia.sdk.business

import android.content.Intent

/** An activity result that the host handed to Zalletia_SDK.onActivityResult. */
data class OnActivityResultData(val requestCode: Int, val resultCode: Int, val data: Intent?)
