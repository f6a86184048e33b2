package com.zalletia.sdk.business.login

import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest

/**
 * The platform's record of a user: the Firebase Auth user that every login signs in. Its display name
 * carries the flow fields (see [LoginSession.DisplayName]) and its photo is the session's photo.
 */
class PlatformUser(private val user: FirebaseUser) {
    val uid: String
        get() = user.uid

    val displayName: String
        get() = user.displayName ?: ""

    val photo: String?
        get() = user.photoUrl?.toString()

    /** The creation time, known (false) as the platform keeps it. */
    val regTime: Pair<Long, Boolean>
        get() = user.metadata.creationTimestamp to false

    /** The linked sign-ins. */
    val loginTypes: List<LoginType>
        get() = user.providerData.mapNotNull { info -> LoginType.entries.firstOrNull { it.providerId == info.providerId } }

    fun describe(): String = "uid=${user.uid},name=${user.displayName},photo=${user.photoUrl}"

    fun logout() {
        FirebaseAuth.getInstance().signOut()
    }

    /** Writes the name and photo that are given; fn gets whether the platform took them. */
    fun update(displayName: String?, photo: String?, fn: (Boolean) -> Unit) {
        val request = UserProfileChangeRequest.Builder()
        displayName?.let { request.setDisplayName(it) }
        photo?.let { request.setPhotoUri(Uri.parse(LoginSession.toPhotoUri(it))) }
        user.updateProfile(request.build()).addOnCompleteListener { fn(it.isSuccessful) }
    }
}
