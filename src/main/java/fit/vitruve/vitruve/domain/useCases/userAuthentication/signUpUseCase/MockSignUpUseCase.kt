/*
 * Fake sign-up that never contacts a repository and always returns the same UserLoginData.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.signUpUseCase

import fit.vitruve.vitruve.domain.models.user.UserLoginData

class MockSignUpUseCase : SignUpUseCase {

    /**
     * Both arguments are ignored, so the result carries the fixed mock email rather than the one
     * passed in.
     */
    override suspend fun execute(email: String, password: String): UserLoginData =
        UserLoginData(
            token = "mock-token",
            uid = "00000000",
            email = "mock@email.com",
            name = "Mock!",
            emailVerified = null
        )
}
