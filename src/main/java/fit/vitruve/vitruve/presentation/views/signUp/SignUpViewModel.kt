/*
 * Runs the sign-up screen's form logic. Each change handler trims its input, checks it and
 * publishes a Valid or Error state for that field. createAccount runs the sign-up use case in a
 * coroutine and publishes either the created account or a string resource id that names the
 * failure. The field checks and account creation are independent, so this class does not require
 * the fields to be valid before createAccount is called. Every LiveData write uses value, so each
 * happens on the main thread.
 */
package fit.vitruve.vitruve.presentation.views.signUp

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.SignUpError
import fit.vitruve.vitruve.domain.useCases.userAuthentication.signUpUseCase.SignUpUseCase
import fit.vitruve.vitruve.presentation.models.signUp.CreatedUserAccountView
import fit.vitruve.vitruve.presentation.models.signUp.SignUpFieldValidationState
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignUpViewModel(
    private val signUpUseCase: SignUpUseCase,
    private val dataValidator: DataValidator
) : ViewModel() {

    companion object {
        private const val TAG = "SignUpVM"
    }

    private val _emailState = MutableLiveData<SignUpFieldValidationState>()
    val emailState: LiveData<SignUpFieldValidationState> = _emailState

    private val _passwordState = MutableLiveData<SignUpFieldValidationState>()
    val passwordState: LiveData<SignUpFieldValidationState> = _passwordState

    private val _repeatedPasswordState = MutableLiveData<SignUpFieldValidationState>()
    val repeatedPasswordState: LiveData<SignUpFieldValidationState> =
        _repeatedPasswordState

    /**
     * The Error side carries an Int, which is always an R.string resource id that the view
     * resolves into a message.
     */
    private val _signUpResult = MutableLiveData<ResultWithError<CreatedUserAccountView, Int>>()
    val signUpResult: LiveData<ResultWithError<CreatedUserAccountView, Int>> =
        _signUpResult

    fun createAccount(email: String, password: String) {
        val emailTrimmed = email.trim()
        val passwordTrimmed = password.trim()
        // Launching on Dispatchers.Main lets the result be assigned through value directly, and
        // the job is cancelled along with viewModelScope.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val result = signUpUseCase.execute(emailTrimmed, passwordTrimmed)
                Log.d(TAG, result.toString())
                _signUpResult.value = ResultWithError.Success(CreatedUserAccountView(result))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is neither reported to Crashlytics nor shown
                // as a sign-up error when the scope is cleared.
                throw e
            } catch (e: Throwable) {
                // Any other failure is recorded, logged (with an empty message when the exception
                // has none), and then mapped to a message.
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // The branches are tested in order, so the two specific SignUpError cases are
                // matched before the general authentication error, and anything unmatched gets the
                // generic sign-up error.
                _signUpResult.value = when (e) {
                    is SignUpError.UserAlreadyExists -> ResultWithError.Error(R.string.vitruve_sign_up_error_user_exists)
                    is SignUpError.CouldNotSendVerificationEmail -> {
                        ResultWithError.Error(R.string.vitruve_sign_up_send_verify_email_error)
                    }
                    is FirebaseAuthenticationError -> {
                        ResultWithError.Error(R.string.vitruve_authentication_error)
                    }
                    else -> {
                        ResultWithError.Error(R.string.vitruve_sign_up_error)
                    }
                }
            }
        }
    }

    fun signUpEmailChanged(email: String) {
        val emailTrimmed = email.trim()
        // Validity comes from dataValidator, reached through the private extension property at the
        // bottom of the class.
        _emailState.value = if (emailTrimmed.advancedEmailValidation) {
            SignUpFieldValidationState.Valid
        } else {
            SignUpFieldValidationState.Error(R.string.vitruve_email_error)
        }
    }

    fun signUpPasswordChanged(password: String) {
        val passwordTrimmed = password.trim()
        _passwordState.value = if (passwordTrimmed.advancedPasswordValidation) {
            SignUpFieldValidationState.Valid
        } else {
            SignUpFieldValidationState.Error(R.string.vitruve_password_error)
        }
    }

    /**
     * The trimmed strings are compared, so "abc " and "abc" match, and two empty strings also
     * count as Valid.
     */
    fun signUpRepeatedPasswordChanged(password: String, repeatedPassword: String) {
        val password = password.trim()
        val repeatedPassword = repeatedPassword.trim()
        // Only equality is checked here, because password strength is judged separately by
        // signUpPasswordChanged.
        _repeatedPasswordState.value = if (password == repeatedPassword) {
            SignUpFieldValidationState.Valid
        } else {
            SignUpFieldValidationState.Error(R.string.vitruve_repeat_password_error)
        }
    }

    /**
     * These private String extensions read like properties but call dataValidator again on every
     * access.
     */
    private val String.advancedEmailValidation: Boolean
        get() = dataValidator.validateEmailAdvanced(this)

    private val String.advancedPasswordValidation: Boolean
        get() = dataValidator.validateFirebasePasswordAdvanced(this)
}
