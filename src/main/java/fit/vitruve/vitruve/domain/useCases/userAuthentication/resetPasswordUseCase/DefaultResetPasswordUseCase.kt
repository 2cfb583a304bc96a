/*
 * Wraps the repository's callback-based password reset in a suspend call that returns the
 * callback's Boolean.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.resetPasswordUseCase

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DefaultResetPasswordUseCase(
    private val authenticationRepository: AuthenticationRepository
): ResetPasswordUseCase {
    override suspend fun execute(email: String): Boolean =
        suspendCoroutine { continuation ->
            try {
                authenticationRepository.resetPassword(
                    email = email
                )
                {
                    continuation.resume(it)
                }
            } catch (e: Throwable) {
                // Only exceptions thrown synchronously by resetPassword reach this block and
                // become false. Failures reported later arrive through the callback's Boolean
                // instead.
                continuation.resume(false)
            }
        }
}
