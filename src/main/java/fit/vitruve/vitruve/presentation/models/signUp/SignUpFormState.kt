/*
 * Holds the check results for email, password and repeated password; validity is computed once,
 * when built.
 */
package fit.vitruve.vitruve.presentation.models.signUp

data class SignUpFormState(
    val emailValidationState: SignUpFieldValidationState,
    val passwordValidationState: SignUpFieldValidationState,
    val repeatPasswordValidationState: SignUpFieldValidationState
) {
    /**
     * All three fields must be Valid, so any Error makes this false.
     */
    val isDataValid: Boolean =
        emailValidationState is SignUpFieldValidationState.Valid &&
                passwordValidationState is SignUpFieldValidationState.Valid &&
                repeatPasswordValidationState is SignUpFieldValidationState.Valid
}
