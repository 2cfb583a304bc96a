/*
 * Contract for creating an account from an email and password, returning the new user's login
 * data.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.signUpUseCase

import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.SignUpError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

interface SignUpUseCase {

    /**
     * Declares these exceptions for Java callers only. Kotlin callers are not forced to catch
     * them.
     */
    @Throws(SignUpError::class, FirebaseAuthenticationError::class)
    suspend fun execute(
        email: String,
        password: String
    ): UserLoginData
}
