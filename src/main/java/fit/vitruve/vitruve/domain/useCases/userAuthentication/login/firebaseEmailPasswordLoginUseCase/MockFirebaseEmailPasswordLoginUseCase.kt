package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.firebaseEmailPasswordLoginUseCase

import fit.vitruve.vitruve.domain.models.user.UserLoginData

/**
 * Dummy implementation returning fixed login data
 */
class MockFirebaseEmailPasswordLoginUseCase : FirebaseEmailPasswordLoginUseCase {
    /**
     * Ignores the password and echoes the given email, so any credentials succeed. emailVerified is
     * always null.
     */
    override suspend fun execute(email: String, password: String): UserLoginData {
        return UserLoginData(
            token = "mock-token",
            uid = "000000000000",
            email = email,
            name = "Mock!",
            emailVerified = null
        )
    }
}
