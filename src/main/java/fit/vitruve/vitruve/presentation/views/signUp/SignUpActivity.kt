/*
 * Runs the account-creation screen: each text field forwards its edits to SignUpViewModel, and the
 * view model's per-field validation LiveData set the error text under each field and decide
 * whether the sign-up button is enabled. Submitting, either with the button or the keyboard's done
 * action on the repeat-password field, shows the loading bar and calls createAccount. The
 * signUpResult observer then hides the bar and either opens the account verification screen or
 * shows an error. When verification returns RESULT_OK, this activity finishes with RESULT_OK and
 * passes retryLogin, email and password back to whatever started it. Analytics events are logged
 * for account creation, opening the terms and for going back to login.
 */
package fit.vitruve.vitruve.presentation.views.signUp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivitySignUpBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.models.signUp.CreatedUserAccountView
import fit.vitruve.vitruve.presentation.models.signUp.SignUpFieldValidationState
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboardOnTap
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.setUpEmailFilter
import fit.vitruve.vitruve.presentation.utils.extensions.setUpNoSpaceFilter
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.views.verifyAccount.VerifyAccountActivityIntent

class SignUpActivity : VitruveActivity() {

    companion object {
        /**
         * Log tag, used only when no app can open the terms and conditions link.
         */
        private const val TAG = "SignUp"
    }

    /**
     * Inflated lazily, so the first access is setContentView in onCreate. The loading bar belongs
     * to this outer binding, while the form widgets belong to the included content layout exposed
     * as binding.
     */
    private val activityBinding by lazy { ActivitySignUpBinding.inflate(layoutInflater) }
    private val binding by lazy { activityBinding.layoutSignUpContent }

    /**
     * The factory comes from SignUpViewModelFactoryProvider, which wraps
     * SignUpViewModelInstanceProvider in a ViewModelFactory, so the view model instance is
     * resolved through getInjected.
     */
    private val signUpViewModel: SignUpViewModel by viewModels(factoryProducer = SignUpViewModelFactoryProvider)

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Only RESULT_OK is acted on; any other result leaves the
     * sign-up screen open.
     */
    private val verifyAccountResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if(result.resultCode == Activity.RESULT_OK) {
            val resultIntent = Intent().apply {
                putExtra("retryLogin", true)
                // Email and password are taken from the verification screen's result data; if that
                // data is null, both extras are null.
                putExtra("email", result.data?.getStringExtra("email"))
                putExtra("password", result.data?.getStringExtra("password"))
            }
            // The result goes to whoever launched sign-up, and retryLogin tells it to attempt a
            // login with the returned credentials.
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(activityBinding.root)
        // The status bar takes its colour from the theme attribute, so it follows the active
        // theme.
        window.statusBarColor =
            ResourcesCompat(this).getColorFromAttr(R.attr.primaryBackgroundColor)
        setUpUi()
    }

    override fun onBackPressed() {
        // While a sign-up request is running, back is blocked and a snackbar is shown instead, so
        // the screen cannot close before signUpResult arrives and hides the bar.
        if(activityBinding.loadingProgressBarSignUp.isShowing) {
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        } else {
            super.onBackPressed()
        }
    }

    private fun setUpUi() {
        // onCreate already runs on the main thread, so this block runs immediately. The observers
        // are registered before the text listeners are attached.
        runOnUiThread {
            observeSignUpFormState()
            observeSignUpResult()
            setUpLogoTint()
            setUpEmailTextField()
            setUpPasswordTextField()
            setUpRepeatPasswordTextField()
            setUpSignUpButton()
            setUpTermsAndConditionsButton()
            setUpBackToLoginButton()
            binding.root.hideKeyboardOnTap()
        }
    }

    private fun observeSignUpFormState() {
        val emailInputLayout = binding.emailTextInputLayoutSignUp
        val passwordInputLayout = binding.passwordTextInputLayoutSignUp
        val repeatPasswordInputLayout = binding.repeatPasswordTextInputLayoutSignUp
        val signUpButton = binding.signUpButtonSignUp

        // A null state is ignored. Other state types leave the error display unchanged but still
        // recompute the button. The button reads all three current values, so, for example, a
        // Valid email with a Valid password but a repeated password that is still null keeps it
        // disabled.
        signUpViewModel.emailState.observe(this, {
            val state = it ?: return@observe

            if(state is SignUpFieldValidationState.Error) {
                emailInputLayout.isErrorEnabled = true
                emailInputLayout.error = ResourcesCompat(this).getString(state.errorMessage)
            } else if(state is SignUpFieldValidationState.Valid) {
                emailInputLayout.error = null
                emailInputLayout.isErrorEnabled = false
            }

            signUpButton.isEnabled =
                signUpViewModel.emailState.value == SignUpFieldValidationState.Valid
                        && signUpViewModel.passwordState.value == SignUpFieldValidationState.Valid
                        && signUpViewModel.repeatedPasswordState.value == SignUpFieldValidationState.Valid
        })

        // Follows the same pattern as the email observer, but for the password field.
        signUpViewModel.passwordState.observe(this, {
            val state = it ?: return@observe

            if(state is SignUpFieldValidationState.Error) {
                passwordInputLayout.isErrorEnabled = true
                passwordInputLayout.error = ResourcesCompat(this).getString(state.errorMessage)
            } else if(state is SignUpFieldValidationState.Valid) {
                passwordInputLayout.error = null
                passwordInputLayout.isErrorEnabled = false
            }

            signUpButton.isEnabled =
                signUpViewModel.emailState.value == SignUpFieldValidationState.Valid
                        && signUpViewModel.passwordState.value == SignUpFieldValidationState.Valid
                        && signUpViewModel.repeatedPasswordState.value == SignUpFieldValidationState.Valid
        })

        // Follows the same pattern again, for the repeat-password field. Its state decides the
        // last of the three conditions for enabling the button.
        signUpViewModel.repeatedPasswordState.observe(this, {
            val state = it ?: return@observe

            if(state is SignUpFieldValidationState.Error) {
                repeatPasswordInputLayout.isErrorEnabled = true
                repeatPasswordInputLayout.error = ResourcesCompat(this).getString(state.errorMessage)
            } else if(state is SignUpFieldValidationState.Valid) {
                repeatPasswordInputLayout.error = null
                repeatPasswordInputLayout.isErrorEnabled = false
            }

            signUpButton.isEnabled =
                signUpViewModel.emailState.value == SignUpFieldValidationState.Valid
                        && signUpViewModel.passwordState.value == SignUpFieldValidationState.Valid
                        && signUpViewModel.repeatedPasswordState.value == SignUpFieldValidationState.Valid
        })
    }

    private fun observeSignUpResult() {
        val loadingProgressBar = activityBinding.loadingProgressBarSignUp

        signUpViewModel.signUpResult.observe(this, {
            // A null result is ignored. Any non-null result, success or error, hides the loading
            // bar before branching.
            val signUpResult = it ?: return@observe

            loadingProgressBar.hide()

            if(signUpResult is ResultWithError.Success) {
                val model = signUpResult.successValue
                updateUiWithUser(model)
                // Tags later crash reports with the uid of the newly created account.
                Firebase.crashlytics.setUserId(model.userLoginData.uid)
                sendAccountCreatedRecordToAnalytics()
            } else if(signUpResult is ResultWithError.Error) {
                signUpFailed(signUpResult.errorValue)
            }
        })
    }

    private fun setUpEmailTextField() {
        val emailEditText = binding.emailTextFieldSignUp
        emailEditText.setUpEmailFilter()
        // On every edit the whole current text is sent to the view model for validation, not only
        // the changed characters.
        emailEditText.afterTextChanged {
            signUpViewModel.signUpEmailChanged(
                emailEditText.text.toString()
            )
        }
    }

    private fun setUpPasswordTextField() {
        val passwordEditText = binding.passwordTextFieldSignUp
        // The password field uses the no-space filter; the repeat field below uses the same
        // filter.
        passwordEditText.setUpNoSpaceFilter()
        passwordEditText.afterTextChanged {
            signUpViewModel.signUpPasswordChanged(
                passwordEditText.text.toString()
            )
        }

    }

    private fun setUpRepeatPasswordTextField() {
        val signUpButton = binding.signUpButtonSignUp
        val emailEditText = binding.emailTextFieldSignUp
        val passwordEditText = binding.passwordTextFieldSignUp
        val repeatPasswordEditText = binding.repeatPasswordTextFieldSignUp

        repeatPasswordEditText.setUpNoSpaceFilter()
        // Passes both the password and the repeated text so the view model can compare them. This
        // listener fires only when the repeat field itself changes.
        repeatPasswordEditText.afterTextChanged {
            signUpViewModel.signUpRepeatedPasswordChanged(
                passwordEditText.text.toString(),
                repeatPasswordEditText.text.toString()
            )
        }

        repeatPasswordEditText.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE && signUpButton.isEnabled) {
                activityBinding.loadingProgressBarSignUp.show()
                signUpViewModel.createAccount(
                    emailEditText.text.toString(),
                    passwordEditText.text.toString()
                )
            }
            false
        }
    }

    private fun setUpSignUpButton() {
        val signUpButton = binding.signUpButtonSignUp
        val loadingProgressBar = activityBinding.loadingProgressBarSignUp
        val emailEditText = binding.emailTextFieldSignUp
        val passwordEditText = binding.passwordTextFieldSignUp

        // The keyboard is hidden and the bar shown before the request starts; the signUpResult
        // observer is what hides the bar again.
        signUpButton.setOnClickListener {
            hideKeyboard(it)
            loadingProgressBar.show()
            signUpViewModel.createAccount(
                emailEditText.text.toString(),
                passwordEditText.text.toString()
            )
        }
    }

    private fun setUpTermsAndConditionsButton() {
        val termsAndConditionsButton = binding.termsAndConditionsButtonSignUp
        val termsAndConditionsNoLinkText =
            ResourcesCompat(this).getString(R.string.vitruve_sign_up_terms_and_conditions_no_link)
        val termsAndConditionsText =
            ResourcesCompat(this).getString(R.string.vitruve_sign_up_terms_and_conditions)

        val termsAndConditionsTextSpannable = SpannableString(termsAndConditionsText)
        val textColor = ResourcesCompat(this).getColor(R.color.yellow_link_light)
        val spanFlags: Int = Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        // Colours from the end of the no-link text to the end of the full text, so the full string
        // must begin with the no-link string. For example, with a 20-character prefix and a
        // 45-character full text, characters 20 to 44 turn yellow.
        termsAndConditionsTextSpannable.setSpan(ForegroundColorSpan(textColor), termsAndConditionsNoLinkText.length, termsAndConditionsText.length, spanFlags)

        termsAndConditionsButton.text = termsAndConditionsTextSpannable

        termsAndConditionsButton.setOnClickListener {
            sendTermsAndConditionsRecordToAnalytics()
            val termsAndConditionsLink =
                ResourcesCompat(this).getString(R.string.vitruve_link_terms_and_conditions)
            try {
                // Opens the link with ACTION_VIEW. The catch logs a warning instead of crashing
                // when no installed app can handle the link.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(termsAndConditionsLink)))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No app can open the terms and conditions link", e)
            }
        }
    }

    private fun setUpBackToLoginButton() {
        val backToLoginButton = binding.backToLoginButtonSignUp
        val backToLoginNoLinkText =
            ResourcesCompat(this).getString(R.string.vitruve_sign_up_to_login_action_no_link)
        val backToLoginText =
            ResourcesCompat(this).getString(R.string.vitruve_sign_up_to_login_action)

        val termsAndConditionsTextSpannable = SpannableString(backToLoginText)
        val textColor = ResourcesCompat(this).getColor(R.color.yellow_link_light)
        val spanFlags: Int = Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        // Uses the same prefix-length split as the terms text to colour only the link part of the
        // text.
        termsAndConditionsTextSpannable.setSpan(ForegroundColorSpan(textColor), backToLoginNoLinkText.length, backToLoginText.length, spanFlags)

        backToLoginButton.text = termsAndConditionsTextSpannable

        backToLoginButton.setOnClickListener {
            // Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
            // The analytics call after it still runs, because finish does not return from this
            // method.
            finish()
            sendBackToLoginRecordToAnalytics()
        }
    }

    private fun updateUiWithUser(model: CreatedUserAccountView) {
        // The toast shows the email from the created-account model.
        val welcome = getString(R.string.vitruve_sign_up_success, model.userLoginData.email)

        Toast.makeText(
            applicationContext,
            welcome,
            Toast.LENGTH_SHORT
        ).show()

        // Verification receives the email and password as they are typed in the fields now, not
        // values from the model.
        val verifyAccountIntent = VerifyAccountActivityIntent(
            this,
            VerifyAccountActivityIntent.Data(
                false,
                binding.emailTextFieldSignUp.text.toString(),
                binding.passwordTextFieldSignUp.text.toString()
            )
        )
        // The outcome is handled by verifyAccountResultLauncher above.
        verifyAccountResultLauncher.launch(verifyAccountIntent)
    }

    private fun signUpFailed(@StringRes errorString: Int) {
        // The view model supplies a string resource id, not text, so the message is looked up from
        // resources.
        showError(errorString)
    }

    private fun sendAccountCreatedRecordToAnalytics() {
        // Each of the three analytics helpers logs its event with an empty Bundle, so no extra
        // parameters are sent.
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.REGISTER_USER_EVENT.title,
            Bundle()
        )
    }

    private fun sendBackToLoginRecordToAnalytics() {
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EMAIL_VERIFICATION_CANCELED_EVENT.title,
            Bundle()
        )
    }

    private fun sendTermsAndConditionsRecordToAnalytics() {
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.TERMS_AND_CONDITIONS_EVENT.title,
            Bundle()
        )
    }

    private fun setUpLogoTint() {
        // Tints the logo white whatever the theme.
        binding.vitruveVbtLogoSignUp.setColorFilter(
            getColor(R.color.white)
        )
    }
}
