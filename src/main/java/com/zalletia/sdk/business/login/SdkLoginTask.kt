/*
 * Gives LoginTask a Firebase sign-in for the "sdk" login type: an empty POST to /sdk/user/login,
 * whose content token is exchanged through signInWithCustomToken.
 */
package com.zalletia.sdk.business.login

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.zalletia.sdk.business.ApiClient
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.common.http.HttpRequest
import com.zalletia.sdk.common.util.JsonUtil

/** The SDK's own login: the game's server answers this device with a custom token for its user. */
class SdkLoginTask(handler: LoginEventHandler) : LoginTask(handler, "sdk") {
    override fun signIn(fn: (Task<AuthResult>) -> Unit) {
        val path = "/sdk/user/login"
        ApiClient.request(HttpRequest("POST", AppContext.sdkUrl(path)), emptyMap(), 0) { error, response, _ ->
            val content = if (error == null) response!!.jsonBody()?.let { JsonUtil.getObject(it, "content") } else null
            val token = content?.let { JsonUtil.getString(it, "token") }
            // An HTTP error, a missing content object, or a null or empty token all become one
            // failed task with the error as its cause. LoginTask's completion listener still runs
            // and closes the loading dialog.
            if (token.isNullOrEmpty()) {
                fn(Tasks.forException(Exception("$path content[token] empty", error)))
            } else {
                fn(FirebaseAuth.getInstance().signInWithCustomToken(token))
            }
        }
    }
}
