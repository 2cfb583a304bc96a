/*
 * Stand-in for Firebase Authentication (not served here): a plain sign-in service that keeps its
 * accounts in memory, in this process, with only the members the app calls. Every call completes
 * at once through play-services-tasks' own Task.
 *
 * - Email and password: createUserWithEmailAndPassword fails with
 *   FirebaseAuthUserCollisionException when the email has an account; signInWithEmailAndPassword
 *   fails with FirebaseAuthInvalidUserException for an unknown email and with
 *   FirebaseAuthInvalidCredentialsException for a wrong password. Emails match case-insensitively.
 *   A new account starts unverified.
 * - Mail: there is no mail server. sendEmailVerification and sendPasswordResetEmail add a
 *   StandInMail (to, kind, languageCode) to StandInMailbox.sent. The link in a verification mail is
 *   followed by StandInMailbox.openVerificationLink(email), which marks that email verified (it
 *   throws IllegalStateException when no verification mail went to that email).
 * - Google and Facebook credentials: the credential's token names the account. A token that
 *   holds an '@' is taken as the email itself; a JWT (header.payload.signature, what Google issues)
 *   gives its payload's "email" and "name" (a payload that is no base64url JSON fails with
 *   FirebaseAuthInvalidCredentialsException); any other token has no email. The
 *   account with that email is signed in, or created on first use (no email: the account is keyed
 *   by provider and token). Google vouches for its emails, so its accounts are verified; Facebook
 *   accounts start unverified.
 * - Apple (startActivityForSignInWithProvider with OAuthProvider "apple.com"): there is no sign-in
 *   page here; StandInMailbox.appleIdEmail is the Apple ID that the page would sign in (null, the
 *   default, is a page the user cancelled). Apple accounts are verified.
 * - Id tokens: "stub." + base64url, without padding, of the UTF-8 JSON object
 *   {"uid", "email" (or null), "email_verified", "name" (or null), "iat", "exp"} with times in epoch
 *   seconds and exp = iat + 3600. Each sign-in issues a new one; getIdToken(false) returns the
 *   current one until it expires, getIdToken(true) always issues a new one. The backend stand-in
 *   decodes it to know the user.
 */
package com.google.firebase.auth

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.UUID

class FirebaseAuth private constructor() {

    private val accounts = mutableListOf<FirebaseUser>()
    private var languageCode: String? = null

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (account(email) != null) {
            return Tasks.forException(
                FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            )
        }
        val user = FirebaseUser(email = email, displayName = null, isEmailVerified = false, password = password)
        accounts.add(user)
        return signIn(user)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = account(email)
            ?: return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            )
        if (user.password != password) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            )
        }
        return signIn(user)
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        var email: String? = null
        var name: String? = null
        val parts = credential.token.split('.')
        if ('@' in credential.token) {
            email = credential.token
        } else if (parts.size == 3) {
            val claims = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject }
                .getOrElse { return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.")) }
            email = claims.get("email")?.takeUnless { it.isJsonNull }?.asString
            name = claims.get("name")?.takeUnless { it.isJsonNull }?.asString
        }
        return signInFederated(credential.provider, credential.token, email, name, credential.provider == GoogleAuthProvider.PROVIDER_ID)
    }

    @Synchronized
    fun startActivityForSignInWithProvider(activity: Activity, federatedAuthProvider: FederatedAuthProvider): Task<AuthResult> {
        val email = StandInMailbox.appleIdEmail
            ?: return Tasks.forException(
                FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED", "The web operation was canceled by the user.")
            )
        return signInFederated(federatedAuthProvider.providerId, email, email, null, true)
    }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> {
        val user = account(email)
            ?: return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            )
        return StandInMailbox.send(user.email!!, StandInMail.Kind.PASSWORD_RESET, languageCode)
    }

    fun setLanguageCode(languageCode: String) {
        this.languageCode = languageCode
    }

    fun signOut() {
        currentUser = null
    }

    internal fun languageCode() = languageCode

    internal fun account(email: String) = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun signInFederated(provider: String, token: String, email: String?, name: String?, verified: Boolean): Task<AuthResult> {
        val key = "$provider:$token"
        var user = if (email != null) account(email) else accounts.firstOrNull { it.federatedKey == key }
        if (user == null) {
            user = FirebaseUser(email = email, displayName = name, isEmailVerified = verified, password = null)
            if (email == null) user.federatedKey = key
            accounts.add(user)
        } else if (verified) {
            user.isEmailVerified = true
        }
        return signIn(user)
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        user.signedIn()
        currentUser = user
        Log.d("FirebaseAuth", "signed in ${user.uid} (${user.email})")
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    val email: String?,
    val displayName: String?,
    isEmailVerified: Boolean,
    internal val password: String?,
) {
    val uid: String = UUID.randomUUID().toString().replace("-", "").take(28)
    private val times = FirebaseUserMetadata(System.currentTimeMillis())
    val metadata: FirebaseUserMetadata? get() = times

    var isEmailVerified = isEmailVerified
        internal set

    internal var federatedKey: String? = null
    private var idToken: String? = null
    private var idTokenExpiry = 0L

    internal fun signedIn() {
        times.lastSignInTimestamp = System.currentTimeMillis()
        idToken = null
    }

    @Synchronized
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        if (forceRefresh || idToken == null || now >= idTokenExpiry) {
            idTokenExpiry = now + 3600
            val claims = JsonObject().apply {
                addProperty("uid", uid)
                addProperty("email", email)
                addProperty("email_verified", isEmailVerified)
                addProperty("name", displayName)
                addProperty("iat", now)
                addProperty("exp", idTokenExpiry)
            }
            val json = GsonBuilder().serializeNulls().create().toJson(claims)
            idToken = "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
        }
        return Tasks.forResult(GetTokenResult(idToken))
    }

    fun sendEmailVerification(): Task<Void> {
        val to = email ?: return Tasks.forException(FirebaseAuthException("ERROR_MISSING_EMAIL", "The user has no email."))
        return StandInMailbox.send(to, StandInMail.Kind.VERIFY_EMAIL, FirebaseAuth.getInstance().languageCode())
    }
}

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long) {
    var lastSignInTimestamp = creationTimestamp
        internal set
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class AuthCredential internal constructor(internal val provider: String, internal val token: String)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken ?: accessToken ?: "")
}

object FacebookAuthProvider {
    const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(PROVIDER_ID, accessToken)
}

abstract class FederatedAuthProvider internal constructor(val providerId: String)

class OAuthProvider private constructor(providerId: String) : FederatedAuthProvider(providerId) {

    /** Scopes and parameters shape the provider's sign-in page, which the stand-in has not. */
    class Builder internal constructor(private val providerId: String) {
        fun setScopes(scopes: List<String>): Builder = this

        fun addCustomParameter(name: String, value: String): Builder = this

        fun build(): OAuthProvider = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** A mail the stand-in "sent": to whom, what for, and in the language set by setLanguageCode. */
data class StandInMail(val to: String, val kind: Kind, val languageCode: String?) {
    enum class Kind { VERIFY_EMAIL, PASSWORD_RESET }
}

/** What a person does outside the app, done here by code: reading mails and following links. */
object StandInMailbox {
    /** Every mail sent, oldest first. */
    @JvmField
    val sent: MutableList<StandInMail> = java.util.Collections.synchronizedList(mutableListOf())

    /** The Apple ID that Apple's sign-in page signs in; null cancels the page. */
    @JvmField
    @Volatile
    var appleIdEmail: String? = null

    /** Follows the link of the verification mail sent to email: that account's email is verified. */
    @JvmStatic
    fun openVerificationLink(email: String) {
        check(sent.any { it.to.equals(email, ignoreCase = true) && it.kind == StandInMail.Kind.VERIFY_EMAIL }) { "no verification mail to $email" }
        synchronized(FirebaseAuth.getInstance()) { FirebaseAuth.getInstance().account(email)!!.isEmailVerified = true }
    }

    internal fun send(to: String, kind: StandInMail.Kind, languageCode: String?): Task<Void> {
        sent.add(StandInMail(to, kind, languageCode))
        Log.d("FirebaseAuth", "mail $kind to $to ($languageCode)")
        return Tasks.forResult(null)
    }
}
