/*
 * Result of checking one sign-up field; unlike login, there is no warning state.
 */
package fit.vitruve.vitruve.presentation.models.signUp

import androidx.annotation.StringRes

sealed class SignUpFieldValidationState {
    object Valid: SignUpFieldValidationState()

    data class Error(@StringRes val errorMessage: Int) : SignUpFieldValidationState()
}
