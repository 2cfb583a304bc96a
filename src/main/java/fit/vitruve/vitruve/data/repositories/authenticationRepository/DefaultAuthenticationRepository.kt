/*
 * Signs users in, up and out by passing each request to a Firebase authentication data source and
 * to Google, Facebook and Apple provider data sources. Provider logins first build a credential or
 * provider from the token, Intent or locale they receive. They then hand it to the Firebase source
 * and map the asynchronous Firebase result to UserLoginDataDto inside its callback. Provider login
 * failures are wrapped in provider-specific error types, while email flows pass the Firebase
 * failure on as it is. logOut chains Facebook logout, Google sign-out and Firebase logout before
 * telling the caller.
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
import com.google.android.gms.common.api.ApiException
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.dataSources.appleAuthenticationDataSource.AppleAuthenticationDataSource
import fit.vitruve.vitruve.data.dataSources.facebookAuthenticationDataSource.FacebookAuthenticationDataSource
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.dataSources.googleAuthenticationDataSource.GoogleAuthenticationDataSource
import fit.vitruve.vitruve.data.models.authentication.FacebookLoginState
import fit.vitruve.vitruve.data.models.authentication.FirebaseUserLoginDataDto
import fit.vitruve.vitruve.data.models.authentication.UserLoginDataDto
import fit.vitruve.vitruve.data.models.errors.AppleSignInError
import fit.vitruve.vitruve.data.models.errors.FacebookLoginError
import fit.vitruve.vitruve.data.models.errors.GoogleSignInError
import fit.vitruve.vitruve.data.models.mappers.UserLoginDataMapper

import java.util.Locale

class DefaultAuthenticationRepository(
    private val authenticationDataSource: FirebaseAuthenticationDataSource,
    private val facebookAuthenticationDataSource: FacebookAuthenticationDataSource,
    private val googleAuthenticationDataSource: GoogleAuthenticationDataSource,
    private val appleAuthenticationDataSource: AppleAuthenticationDataSource
) : AuthenticationRepository {

    /**
     * Refers to the mapper object itself rather than creating an instance, so every method
     * converts results through the same mapper.
     */
    private val userLoginDataMapper = UserLoginDataMapper

    override fun setCurrentFirebaseAuthLanguage(locale: Locale) {
        authenticationDataSource.setCurrentLanguage(locale)
    }

    override fun appleSignIn(
        activity: Activity, locale: Locale,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        // Firebase runs the login interactively on the given activity, using a provider the Apple
        // source builds for the locale. Only the failure branch adds anything: the cause is
        // wrapped in AppleSignInError.LoginError.
        authenticationDataSource.interactiveLogin(
            activity,
            appleAuthenticationDataSource.authenticationProvider(locale)
        ) { result ->
            if (result.isSuccess) {
                // getOrThrow returns the value here because isSuccess was checked just above.
                callback(
                    Result.success(
                        userLoginDataMapper
                            .firebaseUserLoginDataToUserLoginDataDto(result.getOrThrow())
                    )
                )
            } else callback(Result.failure(AppleSignInError.LoginError(result.exceptionOrNull())))
        }
    }

    override fun login(
        email: String,
        password: String,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        // Result.map leaves a failure untouched, so email login errors reach the caller as
        // Firebase reported them. If the mapper throws, the exception is rethrown rather than
        // captured.
        authenticationDataSource.login(email, password) { result ->
            callback(result.map { userLoginDataMapper.firebaseUserLoginDataToUserLoginDataDto(it) })
        }
    }

    override fun googleSignIn(
        intentData: Intent,
        context: Context,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        // Checks availability before reading the Intent, so without Play services the caller gets
        // GooglePlayServicesNotAvailable and the Intent is never parsed.
        if (isGoogleSignInAvailable(context)) {
            try {
                val idToken = googleAuthenticationDataSource.idToken(intentData)
                // A missing id token is reported as LoginError with a null cause, because no
                // exception exists to wrap.
                if (idToken != null) googleSignIn(idToken, callback)
                else callback(Result.failure(GoogleSignInError.LoginError(null)))
            } catch (ex: ApiException) {
                // The caller is notified before the exception is sent to Crashlytics. Only
                // ApiException is caught here; any other exception from idToken propagates.
                callback(Result.failure(GoogleSignInError.LoginError(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        } else {
            callback(Result.failure(GoogleSignInError.GooglePlayServicesNotAvailable()))
        }
    }

    /**
     * Also reached from the Intent overload once a token has been extracted. The token is turned
     * into a Firebase credential by the Google source.
     */
    override fun googleSignIn(
        idToken: String,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        authenticationDataSource.login(
            googleAuthenticationDataSource.authenticationCredential(idToken),
        ) { result ->
            if (result.isSuccess) {
                callback(
                    Result.success(
                        userLoginDataMapper
                            .firebaseUserLoginDataToUserLoginDataDto(result.getOrThrow())
                    )
                )
            } else callback(Result.failure(GoogleSignInError.LoginError(result.exceptionOrNull())))
        }
    }

    /**
     * Pure pass-through; the options and client come entirely from the Google data source.
     */
    override fun googleSignInOptions(serverClientId: String): GoogleSignInOptions {
        return googleAuthenticationDataSource.signInOptions(serverClientId)
    }

    override fun googleSignOut(
        googleSignInClient: GoogleSignInClient,
        callback: (Boolean) -> Unit
    ) {
        googleAuthenticationDataSource.signOut(googleSignInClient, callback)
    }

    override fun isGoogleSignInAvailable(context: Context): Boolean {
        return googleAuthenticationDataSource.isGoogleSignInAvailable(context)
    }

    override fun buildGoogleSignInClient(
        serverClientId: String, context: Context
    ): GoogleSignInClient {
        return googleAuthenticationDataSource.googleSignInClient(
            serverClientId, context
        )
    }

    /**
     * Uses the Firebase source's Facebook-specific login with credentials built from the access
     * token. Failures are wrapped in FacebookLoginError.LoginError.
     */
    override fun facebookLogin(
        accessToken: AccessToken,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        authenticationDataSource.loginFacebook(
            facebookAuthenticationDataSource.authenticationCredentials(accessToken),
        ) { result ->
            if (result.isSuccess) {
                callback(
                    Result.success(
                        userLoginDataMapper
                            .firebaseUserLoginDataToUserLoginDataDto(result.getOrThrow())
                    )
                )
            } else callback(Result.failure(FacebookLoginError.LoginError(result.exceptionOrNull())))
        }
    }

    override fun facebookLogout() {
        facebookAuthenticationDataSource.logOut()
    }

    override fun facebookIsLoggedIn(): Boolean {
        return facebookAuthenticationDataSource.isLoggedIn()
    }

    /**
     * Ends only the Firebase session; Facebook and Google sessions are left as they are.
     */
    override fun firebaseLogOut() {
        authenticationDataSource.logOut()
    }

    override fun buildLoginClient(
        loginButton: LoginButton,
        permissions: Array<String>,
        loginCallback: (FacebookLoginState) -> Unit
    ): CallbackManager {
        // Folds the three separate data-source callbacks into one FacebookLoginState callback:
        // Success carrying the login result, Cancelled, or Error carrying the exception. The
        // CallbackManager is returned unchanged from the data source.
        return facebookAuthenticationDataSource.buildLoginClient(
            loginButton = loginButton,
            permissions = permissions,
            onLoginSuccess = { loginResult -> loginCallback(FacebookLoginState.Success(loginResult)) },
            onLoginCancel = { loginCallback(FacebookLoginState.Cancelled) },
            onLoginError = { facebookException ->
                loginCallback(FacebookLoginState.Error(facebookException))
            }
        )
    }

    override fun logOut(
        googleSignInClient: GoogleSignInClient,
        callback: () -> Unit
    ) {
        // Facebook logout runs immediately, but the Firebase logout and the caller's callback run
        // only inside the Google sign-out callback. The Boolean that Google reports is ignored, so
        // Firebase logs out whether it is true or false. If Google never calls back, the caller is
        // never notified.
        facebookLogout()
        googleSignOut(googleSignInClient) {
            authenticationDataSource.logOut()
            callback()
        }

    }

    override fun signUp(
        email: String,
        password: String,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        // Same mapping as login: a sign-up failure is forwarded unwrapped.
        authenticationDataSource.signUp(email, password) { result: Result<FirebaseUserLoginDataDto> ->
            callback(result.map { userLoginDataMapper.firebaseUserLoginDataToUserLoginDataDto(it) })
        }
    }

    override fun resetPassword(email: String, callback: (Boolean) -> Unit) {
        // The Boolean from the Firebase source reaches the caller directly, with no error detail
        // attached.
        authenticationDataSource.resetPassword(email, callback)
    }

    override fun loginCurrentUser(callback: (Result<UserLoginDataDto>) -> Unit) {
        // Restores the session of whichever user the Firebase source currently holds; its failure
        // is forwarded unchanged.
        authenticationDataSource.loginWithCurrentUser { result ->
            callback(
                result.map { userLoginDataMapper.firebaseUserLoginDataToUserLoginDataDto(it) }
            )
        }
    }

    override fun sendVerificationEmail(
        email: String,
        password: String,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        // Takes the password as well as the email, and, like login, yields mapped user data on
        // success.
        authenticationDataSource.sendVerificationEmail(email, password) { result ->
            callback(result.map { userLoginDataMapper.firebaseUserLoginDataToUserLoginDataDto(it) })
        }
    }

    override fun sendVerificationFacebookEmail(
        email: String,
        callback: (Result<UserLoginDataDto>) -> Unit
    ) {
        // Facebook variant takes only an email, since the account has no password in this flow.
        authenticationDataSource.sendVerificationEmailFacebook(email) { result ->
            callback(result.map { userLoginDataMapper.firebaseUserLoginDataToUserLoginDataDto(it) })
        }
    }
}
