/*
 * Declares the password-reset contract, where the Boolean reports success.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.resetPasswordUseCase

interface ResetPasswordUseCase {
    suspend fun execute(email: String): Boolean
}
