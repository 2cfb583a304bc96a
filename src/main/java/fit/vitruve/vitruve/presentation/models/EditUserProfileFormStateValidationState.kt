/*
 * Result of validating a profile field: either Valid, or an Error carrying the string resource id
 * of its message.
 */
package fit.vitruve.vitruve.presentation.models

import androidx.annotation.StringRes

sealed class EditUserProfileFormStateValidationState {
    object Valid : EditUserProfileFormStateValidationState()
    data class Error(@StringRes val errorMessage: Int) : EditUserProfileFormStateValidationState()
}
