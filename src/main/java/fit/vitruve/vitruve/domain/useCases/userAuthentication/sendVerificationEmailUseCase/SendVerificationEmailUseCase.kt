/*
 * Contract for sending a verification email from an email and password, yielding the user's login
 * data.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationEmailUseCase

import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.SendVerificationEmailError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

interface SendVerificationEmailUseCase {

    @Throws(SendVerificationEmailError::class, FirebaseAuthenticationError::class)
    suspend fun execute(
        email: String,
        password: String
    ): UserLoginData
}
