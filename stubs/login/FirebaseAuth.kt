// Stand-in for Firebase Authentication (FirebaseAuth, FirebaseUser, AuthResult, AuthCredential with
// the Google and Facebook providers, UserProfileChangeRequest, FirebaseAuthUserCollisionException):
// users live in memory keyed by uid, with their display name, photo, creation time and linked
// providers. Signing in with a provider's credential finds the user that credential belongs to or
// creates one; linking a credential to a user fails when it belongs to another user; a custom token
// carries the uid that the game's server chose (its plainest form: the token is the uid).
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class AuthCredential internal constructor(val provider: String, internal val token: String) {
    internal val key get() = "$provider:$token"
}

/** The credential that a user tried to link already belongs to another user. */
class FirebaseAuthUserCollisionException internal constructor(message: String) : Exception(message)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google.com", idToken ?: accessToken!!)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}

class UserInfo internal constructor(val providerId: String)

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long)

class FirebaseUser internal constructor(val uid: String) {
    @Volatile
    var displayName: String? = null
        private set

    @Volatile
    var photoUrl: Uri? = null
        private set

    val metadata = FirebaseUserMetadata(System.currentTimeMillis())

    val providerData: List<UserInfo>
        get() = FirebaseAuth.links.filterValues { it == uid }.keys.map { UserInfo(it.substringBefore(':')) }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        val owner = FirebaseAuth.links.putIfAbsent(credential.key, uid)
        if (owner != null && owner != uid) {
            return Tasks.forException(FirebaseAuthUserCollisionException("This credential is already associated with a different user account."))
        }
        return Tasks.forResult(AuthResult(this, AdditionalUserInfo(false)))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        if (request.displayNameSet) displayName = request.displayName
        if (request.photoUriSet) photoUrl = request.photoUri
        return Tasks.forResult(null)
    }
}

class UserProfileChangeRequest private constructor(
    val displayName: String?,
    val photoUri: Uri?,
    internal val displayNameSet: Boolean,
    internal val photoUriSet: Boolean
) {
    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null
        private var displayNameSet = false
        private var photoUriSet = false

        fun setDisplayName(name: String?) = apply { displayName = name; displayNameSet = true }

        fun setPhotoUri(uri: Uri?) = apply { photoUri = uri; photoUriSet = true }

        fun build() = UserProfileChangeRequest(displayName, photoUri, displayNameSet, photoUriSet)
    }
}

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val key = credential.key
        val uid = links[key]
        val user = uid?.let { users[it] } ?: newUser(Array(28) { ALPHABET[Random.nextInt(ALPHABET.length)] }.joinToString(""))
        links[key] = user.uid
        return signIn(user, uid == null)
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val user = users[token]
        return signIn(user ?: newUser(token), user == null)
    }

    fun signOut() {
        currentUser = null
    }

    private fun newUser(uid: String) = FirebaseUser(uid).also { users[uid] = it }

    private fun signIn(user: FirebaseUser, isNew: Boolean): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user, AdditionalUserInfo(isNew)))
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val instance = FirebaseAuth()
        private val users = ConcurrentHashMap<String, FirebaseUser>()

        /** "provider:token" of each credential that signed in, to the uid of its user. */
        internal val links = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun getInstance() = instance

        /** Forgets every user and link, as a new project would have them (for tests). */
        fun reset() {
            instance.currentUser = null
            users.clear()
            links.clear()
        }
    }
}
