/*
 * Declares Firebase authentication operations: interactive provider sign-in, login by credential,
 * email and password or the current user, sign-up, verification email, password reset, language
 * setting and token refresh. All operations except logOut and setCurrentLanguage report through a
 * callback instead of a return value. Callers must therefore handle the outcome inside the lambda.
 */
package fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource

import android.app.Activity

import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FederatedAuthProvider

import fit.vitruve.vitruve.data.models.authentication.FirebaseUserLoginDataDto

import java.util.Locale

interface FirebaseAuthenticationDataSource {

    /**
     * Takes an Activity because the federated provider flow is started from it.
     */
    fun interactiveLogin(
        activity: Activity,
        authProvider: FederatedAuthProvider,
        callback: (Result<FirebaseUserLoginDataDto>) -> Unit
    )

    fun login(
        authCredential: AuthCredential,
        callback: (Result<FirebaseUserLoginDataDto>) -> Unit
    )

    fun login(email: String, password: String, callback: (Result<FirebaseUserLoginDataDto>) -> Unit)

    fun loginWithCurrentUser(
        callback: (Result<FirebaseUserLoginDataDto>) -> Unit
    )

    fun loginFacebook(
        authCredential: AuthCredential,
        callback: (Result<FirebaseUserLoginDataDto>) -> Unit
    )

    fun logOut()

    fun signUp(email: String, password: String, callback: (Result<FirebaseUserLoginDataDto>) -> Unit)

    fun sendVerificationEmail(
        email: String,
        password: String,
        callback: (Result<FirebaseUserLoginDataDto>) -> Unit
    )

    /**
     * Unlike sendVerificationEmail, this takes no password, only the email.
     */
    fun sendVerificationEmailFacebook(
        email: String,
        callback: (Result<FirebaseUserLoginDataDto>) -> Unit
    )

    /**
     * Reports just a Boolean, so the reason for a failed reset does not reach the caller.
     */
    fun resetPassword(email: String, callback: (Boolean) -> Unit)

    fun setCurrentLanguage(locale: Locale)

    /**
     * On success the callback receives the token as a plain String.
     */
    fun refreshToken(
        force: Boolean,
        callback: (Result<String>) -> Unit
    )
}
