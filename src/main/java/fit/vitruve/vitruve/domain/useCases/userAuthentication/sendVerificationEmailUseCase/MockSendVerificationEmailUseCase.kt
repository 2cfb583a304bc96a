/*
 * Returns canned login data without calling any repository. It stands in for the real use case
 * where no backend is wanted.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationEmailUseCase

import fit.vitruve.vitruve.domain.models.user.UserLoginData

class MockSendVerificationEmailUseCase : SendVerificationEmailUseCase {

    /**
     * Only email comes from the input. password is ignored, and emailVerified is null.
     */
    override suspend fun execute(email: String, password: String): UserLoginData =
        UserLoginData(
            token = "mock-token",
            uid = "0000000000",
            email = email,
            name = "Mock!",
            emailVerified = null
        )
}
