/*
 * Represents one registration field's validation result: either valid, or an error holding an
 * integer message.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

sealed class CompleteRegistrationFieldValidationState {

    data class Error(val errorMessage: Int) : CompleteRegistrationFieldValidationState()

    object Valid : CompleteRegistrationFieldValidationState()
}
