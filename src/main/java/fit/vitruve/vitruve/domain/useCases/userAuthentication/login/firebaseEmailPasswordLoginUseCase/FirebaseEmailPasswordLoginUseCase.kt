/*
 * Declares the email and password login contract. @Throws only marks the signature for Java
 * callers, since Kotlin does not check exceptions.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.firebaseEmailPasswordLoginUseCase

import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.LoginError
import fit.vitruve.vitruve.domain.models.user.UserLoginData

interface FirebaseEmailPasswordLoginUseCase {
    @Throws(LoginError::class, FirebaseAuthenticationError::class)
    suspend fun execute(email: String, password: String): UserLoginData
}
