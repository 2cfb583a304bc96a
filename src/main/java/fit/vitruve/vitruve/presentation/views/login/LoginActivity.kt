/*
 * Runs the login screen. It wires the email and password fields and the Google, Facebook and Apple
 * buttons to LoginViewModel, then reacts to the LiveData results that the view model publishes.
 * Field edits feed emailState and passwordState, and those two states drive the field errors and
 * whether the login button is enabled. A login attempt yields loginResult or
 * thirdPartyLoginResult, while fetchUserResult chooses the next screen: main menu, account
 * verification or registration completion. Verification and sign-up screens are opened through
 * result launchers, which can retry the login with the returned credentials or with the stored
 * Facebook token.
 */
package fit.vitruve.vitruve.presentation.views.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.authentication.FacebookLoginState
import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.databinding.ActivityLoginBinding
import fit.vitruve.vitruve.databinding.LayoutLoginContentBinding
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.FetchUserResult
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.models.analytics.LoginType
import fit.vitruve.vitruve.presentation.models.login.LoggedUserView
import fit.vitruve.vitruve.presentation.models.login.LoginFieldValidationState
import fit.vitruve.vitruve.presentation.models.login.LoginResult
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboardOnTap
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setUpEmailFilter
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.views.completeUserRegistration.CompleteUserRegistrationActivityIntent
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuActivityIntent
import fit.vitruve.vitruve.presentation.views.signUp.SignUpActivity
import fit.vitruve.vitruve.presentation.views.verifyAccount.VerifyAccountActivityIntent
import fit.vitruve.vitruve.presentation.views.verifyAccount.VerifyFacebookAccountActivityIntent

/**
 * Every error path goes through showLoginError, which logs out before hiding the loading overlay.
 * The overlay doubles as the "busy" flag that onBackPressed checks.
 */
class LoginActivity : VitruveActivity() {

    /**
     * The root layout is inflated lazily on first access, which happens in setContentView during
     * onCreate; it holds the loading overlay, the form and the logo.
     */
    private val _binding by lazy {
        ActivityLoginBinding.inflate(layoutInflater)
    }

    /**
     * The nested content layout holds the input fields and buttons; most setup code reaches views
     * through this binding rather than _binding.
     */
    private val binding: LayoutLoginContentBinding by lazy {
        _binding.loginActivityContent
    }

    /**
     * Captured in onCreate from the email layout so that the Error branches can restore it after a
     * Warning has replaced the icon with the system warning icon.
     */
    private var defaultErrorIconDrawable: Drawable? = null

    private val loginViewModel: LoginViewModel by injectedViewModels()

    /**
     * Set only in the Facebook Success callback. Both result launchers read it when a verification
     * result asks for a Facebook retry, and reading a lateinit before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var facebookAccessToken: AccessToken
    /**
     * Holds the manager returned by buildFacebookLoginClient; it stays null until
     * setUpFacebookButton runs.
     */
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Built in setUpGoogleSignInButton. Every logOut call, the login calls and the Facebook button
     * click pass it, so setUpGoogleSignInButton must run before any of them.
     */
    internal lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the AndroidX result API requires. It receives the result of the sign-up screen launched in
     * setUpSignUpButton.
     */
    private val automaticLoginAfterEmailVerificationAfterSignUpResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->

            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

            // A retry happens only when the returned intent has "retryLogin" set to true; any
            // other OK result is ignored.
            if (result.data?.getBooleanExtra("retryLogin", false) == true) {
                val email = result.data?.getStringExtra("email")
                val password = result.data?.getStringExtra("password")

                val isLoginFromFacebook =
                    result.data?.getBooleanExtra("loginFromFacebook", false)

                // With both credentials present, it logs in with email and password. Both checks
                // can pass, so one result can start two attempts.
                if (email != null && password != null)
                    loginViewModel.login(email, password, googleSignInClient)
                // A Facebook retry reuses the token saved from the last Facebook Success; the
                // returned email only acts as a presence check.
                if (email != null && isLoginFromFacebook == true)
                    handleFacebookAccessToken(facebookAccessToken)
            }
        }

    /**
     * Receives results from both verification screens. Unlike the sign-up launcher, it needs no
     * "retryLogin" flag: any OK result that carries credentials, or an email plus the Facebook
     * flag, starts a new attempt.
     */
    internal val verifyAccountResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        val email = result.data?.getStringExtra("email")
        val password = result.data?.getStringExtra("password")

        val isLoginFromFacebook =
            result.data?.getBooleanExtra("loginFromFacebook", false)

        if (email != null && password != null) loginViewModel.login(
            email,
            password,
            googleSignInClient
        )
        if (email != null && isLoginFromFacebook == true)
            handleFacebookAccessToken(facebookAccessToken)
    }


    /**
     * Handles the result of googleSignInClient.signInIntent; resultCode is not checked, so the
     * data intent alone decides.
     */
    internal val googleSignInResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val data: Intent? = result.data
        // With no data intent, nothing is logged and no sign-in reaches the view model. Otherwise
        // the Google analytics event is sent first, then the intent goes to googleSignIn.
        data?.apply {
            sendGoogleSignInVerificationRecordToAnalytics()
            loginViewModel.googleSignIn(data, this@LoginActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(_binding.root)
        // Runs on every creation, before any UI wiring or observer is attached.
        loginViewModel.removeCachedUser()

        // The email layout's icon is read before any observer can replace it, so the value is the
        // layout's original error icon.
        defaultErrorIconDrawable = binding.emailTextInputLayoutLogin.errorIconDrawable
        // The status bar color comes from the theme attribute primaryBackgroundColor, resolved
        // through ResourcesCompat.
        window.statusBarColor = ResourcesCompat(this).getColorFromAttr(R.attr.primaryBackgroundColor)
        setUpUi()
    }

    //assures the text is cleared after enter again the screen
    override fun onResume() {
        // After clearing, both current values are re-sent so the validation states, and therefore
        // the login button, match the emptied password field.
        super.onResume()
        if (!binding.passwordTextFieldLogin.text.isNullOrEmpty()) {
            binding.passwordTextFieldLogin.setText("")
            loginViewModel.emailChanged(binding.emailTextFieldLogin.text.toString())
            loginViewModel.passwordChanged(binding.passwordTextFieldLogin.text.toString())
        }
    }

    private fun setUpUi() {
        // ANDROID_ID from Settings.Secure is handed to the view model as deviceId before any login
        // can start.
        val android_id =
            Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        loginViewModel.deviceId = android_id

        setUpLogoTint()

        // Must precede the logOut call two lines below, because that call reads the lateinit
        // googleSignInClient assigned here.
        setUpGoogleSignInButton()
        setUpFacebookButton()
        // Logs out on every screen setup with an empty callback, so nothing here waits for the
        // logout to finish.
        loginViewModel.logOut(googleSignInClient, callback = {})
        // Observers are attached once in setUpUi; each ignores null values.
        observeLoginFormState()
        observeLoginResult()
        observeThirdPartyLoginResult()
        observePasswordResetResult()
        observeUserFetchResult()
        setUpEmailTextField()
        setUpPasswordTextField()
        setUpLoginButton()
        setUpForgotPasswordButton()
        setUpTermsAndConditionsButton()
        setUpSignUpButton()
        setupAppleSignInButton()

        // Tapping the form background hides the keyboard.
        _binding.formLogin.hideKeyboardOnTap()

    }

    override fun onBackPressed() {
        // While the loading overlay is visible, back is blocked and a "please wait" snackbar is
        // shown instead.
        if (_binding.loadingProgressBarLogin.isShowing) {
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        } else {
            super.onBackPressed()
        }
    }

    private fun setupAppleSignInButton() {
        // Sends the Apple analytics event, then starts the view model's interactive Apple sign-in
        // with this activity.
        binding.appleSignInButtonLogin.setOnClickListener {
            sendAppleSignInRecordToAnalytics()
            loginViewModel.interactiveAppleSignIn(this@LoginActivity)
        }
    }

    private fun observeLoginFormState() {
        val emailTextInputLayout = binding.emailTextInputLayoutLogin
        val passwordTextInputLayout = binding.passwordTextInputLayoutLogin
        val loginButton = binding.loginButtonLogin

        // Turns each emailState value into the layout's error state; passwordState has a matching
        // observer below.
        loginViewModel.emailState.observe(this@LoginActivity, Observer {
            val loginState = it ?: return@Observer

            when (loginState) {
                is LoginFieldValidationState.Error -> {
                    emailTextInputLayout.isErrorEnabled = true
                    val error = ResourcesCompat(this).getString(loginState.errorMessage)
                    // Restores the original icon, since an earlier Warning may have left the
                    // warning icon in place.
                    emailTextInputLayout.errorIconDrawable = defaultErrorIconDrawable
                    emailTextInputLayout.error = error
                }
                is LoginFieldValidationState.Warning -> {
                    emailTextInputLayout.isErrorEnabled = true
                    val warningError = ResourcesCompat(this).getString(loginState.warningMessage)
                    // A Warning shows the message in the error slot with the system warning icon
                    // tinted yellow_900. The field is still not Valid, so the login button stays
                    // disabled.
                    emailTextInputLayout.setErrorIconDrawable(android.R.drawable.stat_sys_warning)
                    emailTextInputLayout.setErrorIconTintList(ColorStateList.valueOf(ResourcesCompat(this).getColor(R.color.yellow_900)))
                    emailTextInputLayout.error = warningError
                }
                is LoginFieldValidationState.Valid -> {
                    // Clearing the text and disabling error mode removes the reserved error space
                    // under the field.
                    emailTextInputLayout.error = null
                    emailTextInputLayout.isErrorEnabled = false
                }
            }
            // Both LiveData values are re-read so either observer can change the button. For
            // example, email Valid with password Warning leaves the button disabled; both Valid
            // enables it.
            loginButton.isEnabled = loginViewModel.passwordState.value == LoginFieldValidationState.Valid
                            && loginViewModel.emailState.value == LoginFieldValidationState.Valid
        })


        // Same mapping as the email observer, applied to the password layout; the icon restore and
        // the yellow warning tint work the same way.
        loginViewModel.passwordState.observe(this@LoginActivity, Observer {
            val loginState = it ?: return@Observer

            when (loginState) {
                is LoginFieldValidationState.Error -> {
                    passwordTextInputLayout.isErrorEnabled = true
                    val error = ResourcesCompat(this).getString(loginState.errorMessage)
                    passwordTextInputLayout.errorIconDrawable = defaultErrorIconDrawable
                    passwordTextInputLayout.error = error
                }
                is LoginFieldValidationState.Warning -> {
                    passwordTextInputLayout.isErrorEnabled = true
                    val warningError = ResourcesCompat(this).getString(loginState.warningMessage)
                    passwordTextInputLayout.setErrorIconDrawable(android.R.drawable.stat_sys_warning)
                    passwordTextInputLayout.setErrorIconTintList(ColorStateList.valueOf(ResourcesCompat(this).getColor(R.color.yellow_900)))
                    passwordTextInputLayout.error = warningError
                }
                is LoginFieldValidationState.Valid -> {
                    passwordTextInputLayout.error = null
                    passwordTextInputLayout.isErrorEnabled = false
                }
            }
            // The same two-field check as in the email observer, so the button reflects whichever
            // field changed last.
            loginButton.isEnabled = loginViewModel.passwordState.value == LoginFieldValidationState.Valid
                            && loginViewModel.emailState.value == LoginFieldValidationState.Valid
        })
    }

    /**
     * Observe the login results, and take action according to each result.
     */
    private fun observeLoginResult() {
        val loading = _binding.loadingProgressBarLogin

        loginViewModel.loginResult.observe(
            this@LoginActivity,
            Observer {
                val loginResult = it ?: return@Observer

                // Each branch either hands off to another step or ends the attempt through
                // showLoginError, which also hides the overlay.
                when (loginResult) {
                    is LoginResult.Success -> {
                        // Success keeps the overlay showing (updateUiWithUser shows it again) and
                        // does not navigate; moving on is left to the fetchUserResult observer.
                        sendPasswordSignInRecordToAnalytics()

                        updateUiWithUser(loginResult.viewData)
                    }
                    is LoginResult.EmailNotVerified -> {
                        // The overlay is hidden before the verification screen opens. That
                        // screen's result comes back to verifyAccountResultLauncher, which can
                        // retry with the same credentials.
                        loading.hide()
                        showToast(loginResult.errorMessage)
                        // login = true plus the email and password let the verification screen
                        // return them for the automatic retry.
                        VerifyAccountActivityIntent(
                            this,
                            VerifyAccountActivityIntent.Data(
                                login = true,
                                email = loginResult.email,
                                password = loginResult.password
                            )
                        ).also { verifyAccountResultLauncher.launch(it) }
                    }
                    is LoginResult.EmailNotVerifiedFromFacebookLogin -> {
                        loading.hide()
                        showToast(loginResult.errorMessage)
                        // The Facebook variant passes only the email; a retry then relies on the
                        // stored facebookAccessToken and the "loginFromFacebook" extra.
                        VerifyFacebookAccountActivityIntent(
                            this,
                            VerifyFacebookAccountActivityIntent.Data(
                                email = loginResult.email
                            )
                        ).also { verifyAccountResultLauncher.launch(it) }
                    }
                    is LoginResult.AuthenticationError -> showLoginError(loginResult.errorMessage)
                    is LoginResult.OtherError -> showLoginError(loginResult.errorMessage)
                    is LoginResult.NoNetworkAvailable -> showLoginError(loginResult.errorMessage)
                }
            }
        )
    }

    /**
     * Observe third party login result, in case of success move to the next screen, otherwise
     * present an error according to the generated error.
     */
    private fun observeThirdPartyLoginResult() {
        // Third-party logins end in either a LoggedUserView or a string resource for the error.
        loginViewModel.thirdPartyLoginResult.observe(this@LoginActivity, Observer {
            val loginResult = it ?: return@Observer

            when (loginResult) {
                is ResultWithError.Success -> {
                    // Success shows the welcome toast and overlay but leaves navigation to
                    // fetchUserResult, as for password login.
                    val loggedInUser = loginResult.successValue
                    updateUiWithUser(loggedInUser)
                }
                is ResultWithError.Error -> showLoginError(loginResult.errorValue)
            }
        })
    }

    /**
     * Observe user fetching result, and take action based on each information.
     */
    private fun observeUserFetchResult() {
        val loading = _binding.loadingProgressBarLogin

        loginViewModel.fetchUserResult.observe(
            this@LoginActivity,
            Observer {
                val fetchResult = it ?: return@Observer

                // Every branch ends by hiding the overlay, either directly or inside a logOut
                // callback through showLoginError or the verification paths.
                when (fetchResult) {
                    is FetchUserResult.Success -> {
                        loading.hide()
                        val intent = MainMenuActivityIntent(
                            this,
                            MainMenuActivityIntent.Data(fromLogin = true)
                        )

                        // The token and session data are registered before startActivity, so they
                        // are in place when the main menu starts.
                        registerSingleton { FirebaseToken(fetchResult.sessionDataInfo.token) }
                        val sessionData = SessionData(
                            fetchResult.sessionDataInfo.uid,
                            fetchResult.sessionDataInfo.currentEmail,
                            fetchResult.sessionDataInfo.user
                        )
                        registerSingleton { sessionData }

                        // Analytics receives the uid after the main menu intent has been started.
                        startActivity(intent)
                        sendUserUidToFireBaseAnalytics(fetchResult.sessionDataInfo.uid)
                    }
                    is FetchUserResult.EmailNotVerified -> {
                        // The three values choose a path. Email and password together lead to
                        // password verification. An email with FACEBOOK registration leads to
                        // Facebook verification. Anything else shows errorMessage. For example, an
                        // email, a null password and FACEBOOK take the second path.
                        val email = fetchResult.email
                        val password = fetchResult.password
                        val registrationType = fetchResult.registrationType

                        // Navigation happens inside the logOut callback, so the verification
                        // screen opens only after the logout step calls back.
                        if (email != null && password != null) loginViewModel.logOut(
                            googleSignInClient
                        ) {
                            loading.hide()
                            VerifyAccountActivityIntent(
                                this,
                                VerifyAccountActivityIntent.Data(
                                    login = true,
                                    email = email,
                                    password = password
                                )
                            ).also { verifyAccountResultLauncher.launch(it) }
                        }
                        else if (email != null && registrationType == UserRegistrationType.FACEBOOK) {
                            // This path uses the same logout-then-launch order, with the Facebook
                            // verification screen and only the email.
                            loginViewModel.logOut(
                                googleSignInClient
                            ) {
                                loading.hide()
                                VerifyFacebookAccountActivityIntent(
                                    this,
                                    VerifyFacebookAccountActivityIntent.Data(
                                        email = email
                                    )
                                ).also {
                                    verifyAccountResultLauncher.launch(it)
                                }
                            }
                        } else showLoginError(fetchResult.errorMessage)
                    }
                    is FetchUserResult.UserNotRegistered -> {
                        loading.hide()
                        // false marks a user with no registration yet; NeedToCompleteRegistration
                        // below passes true for a partial registration.
                        openCompleteRegistrationScreen(
                            false,
                            fetchResult.userLoginData,
                            fetchResult.registrationType
                        )
                    }
                    is FetchUserResult.NeedToCompleteRegistration -> {
                        loading.hide()
                        openCompleteRegistrationScreen(
                            true,
                            fetchResult.userLoginData,
                            fetchResult.registrationType
                        )
                    }
                    is FetchUserResult.UserIsNotAnAthlete -> showLoginError(fetchResult.errorMessage)
                    is FetchUserResult.UnknownNetworkError -> showLoginError(fetchResult.errorMessage)
                    is FetchUserResult.InvalidUserData -> showLoginError(fetchResult.errorMessage)
                    is FetchUserResult.AuthenticationError -> showLoginError(fetchResult.errorMessage)
                    is FetchUserResult.OtherError -> showLoginError(fetchResult.errorMessage)
                    is FetchUserResult.ConnectionError -> showLoginError(fetchResult.errorMessage)
                }
            }
        )
    }

    /**
     * Both registration branches use this; only isUserRegistered differs between them.
     */
    private fun openCompleteRegistrationScreen(
        isUserRegistered: Boolean,
        userLoginData: UserLoginData,
        registrationType: UserRegistrationType,
    ) {
        val intent = CompleteUserRegistrationActivityIntent(
            this,
            CompleteUserRegistrationActivityIntent.Data(
                userLoginData = userLoginData,
                registrationType = registrationType,
                isUserRegistered = isUserRegistered
            )
        )
        // The uid is sent to analytics before the registration screen starts.
        sendUserUidToFireBaseAnalytics(userLoginData.uid)
        startActivity(intent)
    }

    /**
     * Observe password reset result, and take action according to each result.
     */
    private fun observePasswordResetResult() {
        val loading = _binding.loadingProgressBarLogin
        loginViewModel.forgotPasswordState.observe(this@LoginActivity, Observer {
            val restResult = it ?: return@Observer
            // The overlay shown when the reset request started is hidden for both success and
            // error.
            loading.hide()
            //  Display result of the attempt.
            when (restResult) {
                is ResultWithError.Success -> showSuccess(restResult.successValue)
                is ResultWithError.Error -> showError(restResult.errorValue)
            }
        })
    }

    /**
     * Set email field text change observer
     */
    private fun setUpEmailTextField() {
        val emailField = binding.emailTextFieldLogin

        // The email filter is installed before the change listener; every later edit sends the
        // full current text to emailChanged.
        emailField.setUpEmailFilter()
        emailField.afterTextChanged {
            loginViewModel.emailChanged(
                emailField.text.toString()
            )
        }
    }

    /**
     * Edits feed passwordChanged, and the keyboard Done action can submit the form.
     */
    private fun setUpPasswordTextField() {
        val loginButton = binding.loginButtonLogin
        val emailTextField = binding.emailTextFieldLogin
        val passwordField = binding.passwordTextFieldLogin

        //  Field change previewer.
        passwordField.afterTextChanged {
            loginViewModel.passwordChanged(
                passwordField.text.toString()
            )
        }

        // Done submits only when the login button is enabled, meaning both fields are Valid. It
        // shows the overlay and calls login, like the button click.
        passwordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled) {
                _binding.loadingProgressBarLogin.show()
                loginViewModel.login(
                    emailTextField.text.toString(),
                    passwordField.text.toString(),
                    googleSignInClient
                )
            }
            // Returning false leaves the action unconsumed, so the editor's default Done handling
            // still runs.
            false
        }
    }

    private fun setUpLoginButton() {
        val loginButton = binding.loginButtonLogin
        val loading = _binding.loadingProgressBarLogin
        val emailField = binding.emailTextFieldLogin
        val passwordField = binding.passwordTextFieldLogin

        loginButton.setOnClickListener {
            //  Hide keyboard upon touching the login button.
            hideKeyboard(it)
            // The overlay is shown before login starts; result observers or showLoginError hide it
            // later.
            loading.show()
            loginViewModel.login(
                emailField.text.toString(),
                passwordField.text.toString(),
                googleSignInClient
            )
        }
    }

    private fun setUpForgotPasswordButton() {
        val passwordResetButton = binding.passwordResetButtonLogin
        val loading = _binding.loadingProgressBarLogin

        //  Password reset popup dialog layout.
        passwordResetButton.setOnClickListener {
            sendForgotPasswordRecordToAnalytics()
            // The email field is built in code for each click, so every dialog starts with a fresh
            // field and no error.
            val emailField = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                hint = ResourcesCompat(this@LoginActivity).getString(R.string.vitruve_email)
                imeOptions = EditorInfo.IME_ACTION_DONE
                setSingleLine()
            }

            emailField.afterTextChanged {
                if (it == null || !loginViewModel.basicEmailValidation(it.trim()))
                    emailField.error = ResourcesCompat(this).getString(R.string.vitruve_email_error)
                else emailField.error = null
            }

            // show() returns the dialog, which the Done handler later dismisses or adjusts.
            val dialog = VitruveAlertDialogBuilder(this)
                .setTitle(R.string.vitruve_reset_password_action)
                .setMessage(R.string.vitruve_reset_password_message)
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val email = emailField.text.toString()
                    // The trimmed text is sent to resetPassword; the result arrives through
                    // forgotPasswordState.
                    loading.show()
                    loginViewModel.resetPassword(email.trim())
                }
                .setView(emailField)
                .show()

            //  Form input tuning for the password reset popup dialog.
            emailField.onFocusChangeListener =
                View.OnFocusChangeListener { view: View, _: Boolean ->
                    view.postDelayed({
                        // The keyboard is requested 200 ms after any focus change on the field.
                        showKeyboard(emailField)
                    }, 200)
                }

            // Focus is requested after the listener is installed, so this call is what triggers
            // the delayed keyboard.
            emailField.requestFocus()

            emailField.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        // Done submits only while no validation error is set. Otherwise the dialog
                        // stays open and its soft input mode is set to hidden.
                        if (emailField.error == null) {
                            dialog.dismiss()
                            val email = emailField.text.toString()
                            loading.show()
                            loginViewModel.resetPassword(email.trim())
                        } else {
                            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                        }
                    }
                }

                // Returning false leaves the Done action unconsumed.
                false
            }
        }
    }

    private fun setUpGoogleSignInButton() {

        // The web client id string resource is passed to the view model to build the Google
        // client.
        val defaultWebRequestId = ResourcesCompat(this).getString(R.string.default_web_client_id)

        googleSignInClient = loginViewModel.buildGoogleSignInClient(defaultWebRequestId, this)

        binding.googleSignInButtonLogin.setOnClickListener {
            // Without Google sign-in availability, it shows the Play Services error through
            // showLoginError instead of starting sign-in.
            if (loginViewModel.isGoogleSignInAvailable(this)) {
                // It logs out first, and the sign-in intent is launched only from the logOut
                // callback.
                loginViewModel.logOut(googleSignInClient) {
                    googleSignInClient.signInIntent.apply {
                        googleSignInResultLauncher.launch(this)
                    }
                }
            } else showLoginError(R.string.vitruve_login_google_play_services_unavailable)
        }
    }

    private fun setUpFacebookButton() {
        val facebookButton = binding.facebookLoginButtonLogin
        // Clears every compound drawable on the Facebook button.
        facebookButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)


        // The Facebook login requests these two read permissions.
        val permissions = arrayOf("email", "public_profile")
        // The callback runs for each Facebook outcome. Cancelled does nothing, Error shows the
        // Facebook error message, and Success logs the event and signs in.
        facebookCallbackManager =
            loginViewModel.buildFacebookLoginClient(facebookButton, permissions) {
                when (it) {
                    is FacebookLoginState.Success -> {
                        sendFacebookSignInRecordToAnalytics()
                        it.loginResult.apply {
                            Log.d(TAG, "facebook:onSuccess:$accessToken")
                            handleFacebookAccessToken(accessToken)
                            // The token is kept for the verification launchers, which reuse it
                            // when a Facebook retry is requested.
                            facebookAccessToken = accessToken
                        }
                    }
                    is FacebookLoginState.Cancelled -> return@buildFacebookLoginClient
                    is FacebookLoginState.Error -> {
                        Log.d(TAG, "facebook:onError", it.error)
                        showError(R.string.vitruve_login_facebook_error)
                    }
                }
            }

        // Clicks only call facebookLogOutForButtonClick with the Google client; the login itself
        // reports through the callback above.
        binding.facebookLoginButtonLogin.setOnClickListener {
            loginViewModel.facebookLogOutForButtonClick(googleSignInClient)
        }
    }

    /**
     * Logs the token and passes it to facebookLogin; it is used for fresh Facebook logins and for
     * retries after verification.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:$token")
        loginViewModel.facebookLogin(token)
    }

    private fun setUpTermsAndConditionsButton() {
        val linkButton = binding.termsAndConditionsButtonLogin
        val preWord = ResourcesCompat(this).getString(R.string.vitruve_login_terms_and_conditions_no_link)
        val fullDescription =
            ResourcesCompat(this).getString(R.string.vitruve_login_terms_and_conditions)
        // The span needs fullDescription to be at least as long as preWord, or setSpan throws. It
        // colors everything after the first preWord.length characters.
        val specialTerm = SpannableString(fullDescription)

        val linkGoldColor = ResourcesCompat(this).getColor(R.color.yellow_link_light)

        // For example, a preWord of 10 characters in a 30-character text colors indices 10 to 29.
        // INCLUSIVE_EXCLUSIVE extends the span only to text inserted at its start.
        specialTerm.setSpan(
            ForegroundColorSpan(linkGoldColor),
            preWord.length,
            fullDescription.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        linkButton.text = specialTerm

        linkButton.setOnClickListener {
            sendTermsAndConditionsRecordToAnalytics()
            val url =
                ResourcesCompat(this).getString(R.string.vitruve_link_terms_and_conditions)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // With no app able to open the link, a warning is logged and nothing is shown to the
            // user.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No app can open the terms and conditions link", e)
            }

        }
    }

    private fun setUpSignUpButton() {
        val signUpButton = binding.signUpButtonLogin

        signUpButton.setOnClickListener {
            sendSignUpButtonClickRecordToAnalytics()
            Intent(this, SignUpActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing SignUpActivity forward instead of stacking a
                // new one. The result returns to the automatic-login launcher.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                automaticLoginAfterEmailVerificationAfterSignUpResultLauncher.launch(this)
            }
        }
    }

    private fun updateUiWithUser(model: LoggedUserView) {
        _binding.loadingProgressBarLogin.show()
        val welcome = ResourcesCompat(this).getString(R.string.vitruve_success_login)
        val displayName = model.email
        val userName = model.displayName ?: String.empty
        Toast.makeText(
            applicationContext,
            "$welcome - $displayName $userName",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun showLoginError(@StringRes errorString: Int) {
        // The overlay is hidden and the error shown only from the logOut callback, so every error
        // path logs out first.
        loginViewModel.logOut(googleSignInClient) {
            with(_binding.loadingProgressBarLogin) { hide() }
            showError(errorString)
        }
    }

    /**
     * Takes a string resource id and shows it as a long toast on the application context.
     */
    private fun showToast(@StringRes errorString: Int) {
        Toast.makeText(applicationContext, errorString, Toast.LENGTH_LONG).show()
    }

    /**
     * Password reset is logged with an empty bundle, as are sign-up and terms clicks.
     */
    private fun sendForgotPasswordRecordToAnalytics() {
        val bundle = Bundle()

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.FORGOT_PASSWORD_EVENT.title,
            bundle
        )
    }

    private fun sendSignUpButtonClickRecordToAnalytics() {
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.LOGIN_SCREEN_REGISTER_EVENT.title,
            Bundle()
        )
    }

    /**
     * All four login-method events share LOGIN_SCREEN_LOGIN_EVENT; only the "subtype" string from
     * LoginType tells them apart.
     */
    private fun sendFacebookSignInRecordToAnalytics() {
        val bundle = Bundle()
        bundle.putString("subtype", LoginType.FACEBOOK.title)

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.LOGIN_SCREEN_LOGIN_EVENT.title,
            bundle
        )
    }

    private fun sendAppleSignInRecordToAnalytics() {
        val bundle = Bundle()
        bundle.putString("subtype", LoginType.APPLE.title)

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.LOGIN_SCREEN_LOGIN_EVENT.title,
            bundle
        )
    }

    private fun sendGoogleSignInVerificationRecordToAnalytics() {
        val bundle = Bundle()
        bundle.putString("subtype", LoginType.GOOGLE.title)

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.LOGIN_SCREEN_LOGIN_EVENT.title,
            bundle
        )
    }

    private fun sendPasswordSignInRecordToAnalytics() {
        val bundle = Bundle()
        bundle.putString("subtype", LoginType.PASSWORD.title)

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.LOGIN_SCREEN_LOGIN_EVENT.title,
            bundle
        )
    }

    private fun sendTermsAndConditionsRecordToAnalytics() {
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.TERMS_AND_CONDITIONS_EVENT.title,
            Bundle()
        )
    }

    private fun setUpLogoTint() {
        // The white color is applied as a color filter over the logo image.
        val color = getColor(R.color.white);
        _binding.vitruveVbtLogoLogin.setColorFilter(color)
    }

    companion object {
        /**
         * This tag is used for the Facebook debug logs and the terms-link warning.
         */
        private const val TAG = "Login"
    }

}
