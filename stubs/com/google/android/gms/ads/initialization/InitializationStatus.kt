// Stand-in for the Google Mobile Ads SDK's initialization types: the status handed to the
// completion listener (the stand-in has no mediation adapters to report).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
