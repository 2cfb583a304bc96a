/*
 * Declares the sign-in contract for email and password, Google, Facebook and Apple accounts, along
 * with sign-out, verification emails, password reset and the Firebase auth language. Most methods
 * report through a callback rather than a return value. Sign-in paths hand back a Result wrapping
 * UserLoginDataDto, so callers handle success and failure in one place.
 */
package fit.vitruve.vitruve.data.repositories.authenticationRepository

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import fit.vitruve.vitruve.data.models.authentication.FacebookLoginState
import fit.vitruve.vitruve.data.models.authentication.UserLoginDataDto

import java.util.Locale

interface AuthenticationRepository {

    /**
     * This overload takes the Intent returned from the Google sign-in screen; the next overload
     * starts from an ID token string instead.
     */
    fun googleSignIn(intentData: Intent, context: Context, callback: (Result<UserLoginDataDto>) -> Unit)

    fun googleSignIn(idToken: String, callback: (Result<UserLoginDataDto>) -> Unit)

    /**
     * This takes the same server client ID as buildGoogleSignInClient.
     */
    fun googleSignInOptions(serverClientId: String): GoogleSignInOptions

    fun buildGoogleSignInClient(serverClientId: String, context: Context): GoogleSignInClient

    /**
     * Unlike logOut, whose callback carries no value, this reports whether sign-out succeeded.
     */
    fun googleSignOut(googleSignInClient: GoogleSignInClient, callback: (wasSuccessful: Boolean) -> Unit)

    fun logOut(googleSignInClient: GoogleSignInClient, callback: () -> Unit)

    /**
     * Login outcomes reach loginCallback as a FacebookLoginState, separately from the returned
     * CallbackManager.
     */
    fun buildLoginClient(loginButton: LoginButton, permissions: Array<String>, loginCallback: (FacebookLoginState) -> Unit): CallbackManager

    fun facebookLogin(accessToken: AccessToken, callback: (Result<UserLoginDataDto>) -> Unit)

    fun facebookLogout()

    fun firebaseLogOut()

    fun appleSignIn(activity: Activity, locale: Locale, callback: (Result<UserLoginDataDto>) -> Unit)

    fun sendVerificationEmail(email: String, password: String, callback: (Result<UserLoginDataDto>) -> Unit)

    fun sendVerificationFacebookEmail(email: String, callback: (Result<UserLoginDataDto>) -> Unit)

    fun signUp(email: String, password: String, callback: (Result<UserLoginDataDto>) -> Unit)

    fun login(email: String, password: String, callback: (Result<UserLoginDataDto>) -> Unit)

    fun loginCurrentUser(callback: (Result<UserLoginDataDto>) -> Unit)

    /**
     * This reports only a Boolean rather than a Result, so no error detail is passed back.
     */
    fun resetPassword(email: String, callback: (Boolean) -> Unit)

    fun setCurrentFirebaseAuthLanguage(locale: Locale)

    fun isGoogleSignInAvailable(context: Context): Boolean

    fun facebookIsLoggedIn(): Boolean
}
