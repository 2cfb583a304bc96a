/*
 * Runs the login screen's sign-in flows: email and password, Google, Apple and Facebook. It also
 * checks fields as the user types, resets passwords and logs out, and posts every outcome through
 * LiveData. Each login coroutine runs on the main dispatcher, calls one sign-in use case and posts
 * a first result to loginResult or thirdPartyLoginResult. It then calls fetchCurrentUser, which
 * loads the backend user for the signed-in uid and posts a second result to fetchUserResult. The
 * deviceId field is shared state and must be set before any sign-in reaches that fetch.
 */
package fit.vitruve.vitruve.presentation.views.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.authentication.FacebookLoginState
import fit.vitruve.vitruve.data.models.errors.AppleSignInError
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FacebookLoginError
import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.GoogleSignInError
import fit.vitruve.vitruve.data.models.errors.LoginError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.domain.models.errors.VitruveUserMapperError
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import fit.vitruve.vitruve.domain.useCases.isNetworkAvailableUseCase.IsNetworkAvailableUseCase
import fit.vitruve.vitruve.domain.useCases.user.getCurrentUserUseCase.GetCurrentUserUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.SessionDataInfo
import fit.vitruve.vitruve.domain.useCases.userAuthentication.logOutUseCase.LogOutUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.login.appleSignInUseCase.AppleSignInUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.login.facebookLoginUseCase.FacebookLoginUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.login.firebaseEmailPasswordLoginUseCase.FirebaseEmailPasswordLoginUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.login.googleSignInUseCase.GoogleSignInUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.resetPasswordUseCase.ResetPasswordUseCase
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import fit.vitruve.vitruve.presentation.models.FetchUserResult
import fit.vitruve.vitruve.presentation.models.login.LoggedUserView
import fit.vitruve.vitruve.presentation.models.login.LoginFieldValidationState
import fit.vitruve.vitruve.presentation.models.login.LoginResult
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Collaborators arrive through the constructor. All asynchronous work is launched in
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
class LoginViewModel(
    private val firebaseEmailPasswordSignInUseCase: FirebaseEmailPasswordLoginUseCase,
    private val googleSignInUseCase: GoogleSignInUseCase,
    private val resetPasswordUseCase: ResetPasswordUseCase,
    private val facebookLoginUseCase: FacebookLoginUseCase,
    private val logOutUseCase: LogOutUseCase,
    private val appleSignUseCase: AppleSignInUseCase,
    private val getCurrentUserUseCase: GetCurrentUserUseCase,
    private val cacheDataManager: CacheDataManager,
    private val isNetworkAvailableUseCase: IsNetworkAvailableUseCase,
    private val dataValidator: DataValidator
) : ViewModel() {

    /**
     * Both the success and the error side carry a string resource id, so the observer only picks
     * which message to show.
     */
    private val _forgotPasswordState = MutableLiveData<ResultWithError<Int, Int>>()
    val forgotPasswordState: LiveData<ResultWithError<Int, Int>> = _forgotPasswordState

    /**
     * Set on each emailChanged call: Error, Warning or Valid for the trimmed text.
     */
    private val _emailState = MutableLiveData<LoginFieldValidationState>()
    val emailState: LiveData<LoginFieldValidationState> = _emailState

    /**
     * Set on each passwordChanged call, graded the same way as the email field.
     */
    private val _passwordState = MutableLiveData<LoginFieldValidationState>()
    val passwordState: LiveData<LoginFieldValidationState> = _passwordState

    /**
     * Outcomes of the email/password flow, plus the unverified-email case from the Facebook flow,
     * which is posted here rather than to thirdPartyLoginResult.
     */
    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    /**
     * First-stage outcome of the Google, Apple and Facebook flows: the signed-in user's name and
     * email, or a message resource id.
     */
    private val _thirdPartyLoginResult = MutableLiveData<ResultWithError<LoggedUserView, Int>>()
    val thirdPartyLoginResult: LiveData<ResultWithError<LoggedUserView, Int>> =
        _thirdPartyLoginResult

    /**
     * Second-stage outcome shared by all four sign-in flows, posted only by fetchCurrentUser.
     */
    private val _fetchUserResult = MutableLiveData<FetchUserResult>()
    val fetchUserResult: LiveData<FetchUserResult> = _fetchUserResult

    /**
     * Resolved from the injector on each call; only the Apple flow reads it.
     */
    private fun getLocale(): Locale {
        return getInjected(Locale::class)
    }

    /**
     * Read by fetchCurrentUser. If it is still unset, the property access throws inside that
     * method's catch-all, and the flow ends as FetchUserResult.OtherError.
     */
    lateinit var deviceId: String

    fun removeCachedUser() {
        cacheDataManager.removeUserFromDisk()
    }

    /**
     * The network check runs synchronously before any coroutine starts. So an offline attempt
     * posts NoNetworkAvailable right away and never touches the current session.
     */
    fun login(email: String, password: String, googleSignInClient: GoogleSignInClient) {
        if (isNetworkAvailableUseCase.execute().not()) {
            _loginResult.value = LoginResult.NoNetworkAvailable(R.string.vitruve_internet_connection_error)
            return
        }

        val safeEmail = email.trim()
        val safePassword = password.trim()

        // The main dispatcher makes the direct LiveData value assignments below legal, since
        // setValue must run on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // End any existing session before the email/password login
                logOutUseCase.execute(googleSignInClient)
                val userLoginData =
                    firebaseEmailPasswordSignInUseCase.execute(safeEmail, safePassword)
                Log.d(TAG, userLoginData.toString())

                // Success is posted before the backend user is loaded. An observer can therefore
                // see Success here and later a failure on fetchUserResult.
                _loginResult.value =
                    LoginResult.Success(
                        LoggedUserView(
                            displayName = userLoginData.name,
                            email = userLoginData.email
                        )
                    )

                // fetchCurrentUser catches every failure itself. The catch below only handles
                // failures from the logout and the email/password sign-in.
                fetchCurrentUser(
                    userLoginData,
                    UserRegistrationType.PASSWORD,
                    safeEmail,
                    safePassword
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cleared ViewModel is not reported or logged
                // as a failed login.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // Only an email-not-verified sign-in error keeps the credentials for a retry. Any
                // other Firebase authentication error gets the authentication message. Everything
                // else, including a failed logout that is neither type, gets the generic login
                // message.
                _loginResult.value = when (e) {
                    is LoginError.EmailNotVerified ->
                        LoginResult.EmailNotVerified(
                            R.string.vitruve_login_error_email_not_verified,
                            safeEmail,
                            safePassword
                        )
                    is FirebaseAuthenticationError ->
                        LoginResult.AuthenticationError(R.string.vitruve_authentication_error)
                    else -> LoginResult.OtherError(R.string.vitruve_login_error)
                }
            }
        }
    }

    /**
     * Unlike login, there is no network pre-check and no logout first. The intent is passed as is
     * to the use case, which turns it into login data.
     */
    fun googleSignIn(intent: Intent, context: Context) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val userLoginData =
                    googleSignInUseCase.execute(intent, context)
                Log.d(TAG, userLoginData.toString())

                _thirdPartyLoginResult.value =
                    ResultWithError.Success(
                        LoggedUserView(
                            displayName = userLoginData.name,
                            email = userLoginData.email
                        )
                    )

                // Third-party flows pass no credentials, so a later EmailNotVerified fetch result
                // carries null email and password.
                fetchCurrentUser(userLoginData, UserRegistrationType.GOOGLE, null, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // Missing Play Services gets its own message. The Google LoginError subtype maps
                // to the authentication message, and any other throwable to the generic one.
                _thirdPartyLoginResult.value = when (e) {
                    is GoogleSignInError.GooglePlayServicesNotAvailable ->
                        ResultWithError.Error(R.string.vitruve_login_google_play_services_unavailable)
                    is GoogleSignInError.LoginError ->
                        ResultWithError.Error(R.string.vitruve_authentication_error)
                    else -> ResultWithError.Error(R.string.vitruve_login_error)
                }
            }
        }
    }

    /**
     * The activity is given to the use case for the interactive Apple flow, together with the
     * injected locale.
     */
    fun interactiveAppleSignIn(activity: Activity) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val locale = getLocale()
                val userLoginData = appleSignUseCase.execute(activity, locale)
                Log.d(TAG, userLoginData.toString())

                _thirdPartyLoginResult.value =
                    ResultWithError.Success(
                        LoggedUserView(
                            displayName = userLoginData.name,
                            email = userLoginData.email
                        )
                    )

                // Uses the APPLE registration type, so fetch results that carry the type report
                // this flow.
                fetchCurrentUser(userLoginData, UserRegistrationType.APPLE, null, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // Only the Apple LoginError subtype gets the authentication message; all other
                // failures share the generic login message.
                _thirdPartyLoginResult.value = when (e) {
                    is AppleSignInError.LoginError ->
                        ResultWithError.Error(R.string.vitruve_authentication_error)
                    else -> ResultWithError.Error(R.string.vitruve_login_error)
                }
            }
        }
    }

    /**
     * Takes an access token already obtained through the Facebook login client, not an activity
     * result.
     */
    fun facebookLogin(accessToken: AccessToken) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val userLoginData = facebookLoginUseCase.execute(accessToken)
                Log.d(TAG, userLoginData.toString())

                // Only a false value stops the flow here. The user is told to verify the email,
                // and the backend fetch is skipped by returning from the launch block.
                if (userLoginData.emailVerified == false) {
                    _loginResult.value = LoginResult.EmailNotVerifiedFromFacebookLogin(
                        R.string.vitruve_login_error_email_not_verified, userLoginData.email
                    )
                    return@launch
                }

                _thirdPartyLoginResult.value =
                    ResultWithError.Success(
                        LoggedUserView(
                            displayName = userLoginData.name,
                            email = userLoginData.email
                        )
                    )

                fetchCurrentUser(userLoginData, UserRegistrationType.FACEBOOK, null, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // Any FacebookLoginError subtype maps to the authentication message; other
                // throwables map to the generic one.
                _thirdPartyLoginResult.value = when (e) {
                    is FacebookLoginError ->
                        ResultWithError.Error(R.string.vitruve_authentication_error)
                    else -> ResultWithError.Error(R.string.vitruve_login_error)
                }
            }
        }
    }

    fun buildGoogleSignInClient(serverClientId: String, context: Context): GoogleSignInClient {
        return googleSignInUseCase.buildClient(serverClientId, context)
    }

    /**
     * The returned CallbackManager is the object the caller must give the activity results to, so
     * the Facebook SDK can deliver the login outcome to loginCallback.
     */
    fun buildFacebookLoginClient(
        loginButton: LoginButton,
        permissions: Array<String>,
        loginCallback: (facebookLoginState: FacebookLoginState) -> Unit
    ): CallbackManager {
        return facebookLoginUseCase.buildLoginClient(
            loginButton,
            permissions,
            loginCallback
        )
    }

    fun isGoogleSignInAvailable(context: Context): Boolean {
        return googleSignInUseCase.isSignInAvailable(context)
    }

    /**
     * Signs out of Google and then Firebase in that order, without posting any state. A throw here
     * is not caught by this method.
     */
    fun facebookLogOutForButtonClick(googleSignInClient: GoogleSignInClient) {
        viewModelScope.launch(Dispatchers.Main) {
            logOutUseCase.googleSignOut(googleSignInClient)
            logOutUseCase.firebaseLogOut()
        }
    }

    /**
     * The callback runs on the main thread and only after execute returns normally. If the logout
     * throws, the callback is never invoked.
     */
    fun logOut(googleSignInClient: GoogleSignInClient, callback: () -> Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            logOutUseCase.execute(googleSignInClient)
            callback()
        }
    }

    /**
     * The basic check is tried first, so text failing it is an Error even if it would also fail
     * the advanced check. Text passing basic but failing advanced gets only a Warning.
     */
    fun emailChanged(email: String) {
        val safeEmail = email.trim()
        val state: LoginFieldValidationState

        state = when {
            basicEmailValidation(safeEmail).not() -> LoginFieldValidationState.Error(R.string.vitruve_email_error)
            advancedEmailValidation(safeEmail).not() -> LoginFieldValidationState.Warning(R.string.vitruve_email_warning)
            else -> LoginFieldValidationState.Valid
        }

        _emailState.value = state
    }

    /**
     * Same grading order as emailChanged, using the password rules; the trimmed value is checked.
     */
    fun passwordChanged(password: String) {
        val safePassword = password.trim()
        val state: LoginFieldValidationState

        state = when {
            basicPasswordValidation(safePassword).not() -> LoginFieldValidationState.Error(R.string.vitruve_password_error)
            advancedPasswordValidation(safePassword).not() -> LoginFieldValidationState.Warning(R.string.vitruve_password_warning)
            else -> LoginFieldValidationState.Valid
        }

        _passwordState.value = state
    }

    /**
     * The use case returns a Boolean, and that value alone picks between the success and error
     * messages. No exception handling is done here.
     */
    fun resetPassword(email: String) {
        viewModelScope.launch(Dispatchers.Main) {
            if (resetPasswordUseCase.execute(email)) {
                _forgotPasswordState.value =
                    ResultWithError.Success(R.string.vitruve_reset_password_action_success)
            } else {
                _forgotPasswordState.value =
                    ResultWithError.Error(R.string.vitruve_reset_password_action_error)
            }
        }
    }

    /**
     * Public, unlike the other validators, so callers can check an email without posting to
     * emailState.
     */
    fun basicEmailValidation(email: String) = dataValidator.validateEmailBasic(email)

    private fun basicPasswordValidation(password: String) = dataValidator.validateFirebasePasswordBasic(password)

    private fun advancedEmailValidation(email: String) = dataValidator.validateEmailAdvanced(email)

    private fun advancedPasswordValidation(password: String) =
        dataValidator.validateFirebasePasswordAdvanced(password)

    /**
     * Rethrows only cancellation, because every other outcome is posted to fetchUserResult. Email
     * and password are non-null only for the PASSWORD flow and are passed through only in the
     * EmailNotVerified result; third-party flows pass null for both.
     */
    private suspend fun fetchCurrentUser(
        userLoginData: UserLoginData,
        registrationType: UserRegistrationType,
        email: String?,
        password: String?
    ) {
        try {
            // Uses the uid and token from the sign-in step and the shared deviceId to load the
            // backend user.
            val currentUserData = getCurrentUserUseCase.execute(
                userLoginData.uid,
                userLoginData.token,
                deviceId
            )
            // Combines the sign-in identity and token with the fetched user data and the flow's
            // registration type into one session record for the observer.
            val sessionDataInfo = SessionDataInfo(
                userLoginData.uid,
                userLoginData.email,
                currentUserData,
                userLoginData.token,
                registrationType
            )

            Log.d(TAG, sessionDataInfo.toString())
            _fetchUserResult.value = FetchUserResult.Success(sessionDataInfo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            Log.e(TAG, e.message ?: "")
            // Each known error type maps to its own result. Unknown throwables fall to OtherError
            // with the generic login message.
            _fetchUserResult.value = when (e) {
                is VitruveUserMapperError.UserIsNotAnAthlete ->
                    FetchUserResult.UserIsNotAnAthlete(R.string.vitruve_fetch_user_error_not_athlete)
                is VitruveUserMapperError.FieldError -> {
                    // Both lists of empty-array and missing-value field names are logged before
                    // the single InvalidUserData result is posted.
                    Log.e(TAG, "Field error: " + e.emptyArrayFieldNames.joinToString(", "))
                    Log.e(TAG, "Field error: " + e.missingValueFieldNames.joinToString(", "))

                    FetchUserResult.InvalidUserData(R.string.vitruve_fetch_user_error_invalid_data)
                }
                is NetworkServiceError.ConnectionError ->
                    FetchUserResult.ConnectionError(R.string.vitruve_internet_connection_error)
                is NetworkServiceError.Failure ->
                    FetchUserResult.UnknownNetworkError(R.string.vitruve_network_error)
                is NetworkServiceError.InvalidResponse ->
                    FetchUserResult.InvalidUserData(R.string.vitruve_fetch_user_error_invalid_data)
                is AuthenticationError.UserNotRegistered ->
                    FetchUserResult.UserNotRegistered(
                        R.string.vitruve_authentication_error,
                        userLoginData,
                        registrationType
                    )
                is AuthenticationError.EmailNotVerified ->
                    FetchUserResult.EmailNotVerified(
                        R.string.vitruve_fetch_user_error_verify_email,
                        email,
                        password,
                        registrationType
                    )
                is AuthenticationError.Unauthorized ->
                    FetchUserResult.AuthenticationError(R.string.vitruve_authentication_error)
                is AuthenticationError.NeedToCompleteRegistration ->
                    FetchUserResult.NeedToCompleteRegistration(
                        R.string.vitruve_authentication_error,
                        userLoginData,
                        registrationType
                    )
                else -> FetchUserResult.OtherError(R.string.vitruve_login_error)
            }
        }
    }

    companion object {
        /**
         * Log tag used for every debug and error line in this class.
         */
        private const val TAG = "LoginVM"
    }
}
