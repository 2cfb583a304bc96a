/*
 * Contract for the Facebook variant of sending a verification email, keyed by email alone and
 * returning login data.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationFacebookEmailUseCase

import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.SendVerificationEmailError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

interface SendVerificationFacebookEmailUseCase {

    /**
     * Reuses SendVerificationEmailError from the password flow. The annotation only informs Java
     * callers.
     */
    @Throws(SendVerificationEmailError::class, FirebaseAuthenticationError::class)
    suspend fun execute(
        email: String
    ): UserLoginData
}
