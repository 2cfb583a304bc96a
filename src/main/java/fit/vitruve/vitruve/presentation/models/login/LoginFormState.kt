/*
 * Pairs the email and password check results; validity is computed once, when the object is built.
 */
package fit.vitruve.vitruve.presentation.models.login

data class LoginFormState(
    val emailValidationState: LoginFieldValidationState,
    val passwordValidationState: LoginFieldValidationState
) {
    /**
     * Warnings do not block submission; only an Error on either field makes this false.
     */
    val isDataValid: Boolean =
        (emailValidationState is LoginFieldValidationState.Valid ||
                emailValidationState is LoginFieldValidationState.Warning) &&
        (passwordValidationState is LoginFieldValidationState.Valid ||
                passwordValidationState is LoginFieldValidationState.Warning)
}
