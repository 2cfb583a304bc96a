package fit.vitruve.vitruve.domain.useCases.userAuthentication.resetPasswordUseCase

/**
 * Dummy implementation that always reports success
 */
class MockResetPasswordUseCase : ResetPasswordUseCase {
    /**
     * Ignores the email, so any address, even empty, reports success.
     */
    override suspend fun execute(email: String): Boolean = true
}
