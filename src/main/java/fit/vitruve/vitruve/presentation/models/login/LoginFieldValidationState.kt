/*
 * Three-way result of checking one login field; Warning and Error carry the string resource of
 * their message.
 */
package fit.vitruve.vitruve.presentation.models.login

import androidx.annotation.StringRes

sealed class LoginFieldValidationState {
    object Valid: LoginFieldValidationState()

    data class Warning(@StringRes val warningMessage: Int) : LoginFieldValidationState()

    data class Error(@StringRes val errorMessage: Int) : LoginFieldValidationState()
}
