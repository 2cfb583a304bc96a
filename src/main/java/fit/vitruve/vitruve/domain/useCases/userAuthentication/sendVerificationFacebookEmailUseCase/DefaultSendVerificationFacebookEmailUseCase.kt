/*
 * Suspending wrapper around the repository's callback-based sendVerificationFacebookEmail, which
 * needs only an email. A success is mapped to UserLoginData and returned, and a failure is
 * rethrown to the caller.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationFacebookEmailUseCase

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import kotlin.coroutines.suspendCoroutine

class DefaultSendVerificationFacebookEmailUseCase(
    private val authenticationRepository: AuthenticationRepository
) : SendVerificationFacebookEmailUseCase {

    /**
     * Refers to the shared UserLoginDataMapper object, whose dtoToEntity converts the repository's
     * result into UserLoginData.
     */
    private val loginDataMapper = UserLoginDataMapper

    /**
     * The coroutine stays suspended until the callback runs and is not cancellable meanwhile. A
     * callback that fires twice makes the second resume throw IllegalStateException.
     */
    override suspend fun execute(
        email: String
    ): UserLoginData = suspendCoroutine { continuation ->
        authenticationRepository.sendVerificationFacebookEmail(email) { result ->
            continuation.resumeWith(result.fold(
                onSuccess = {
                    Result.success(
                        loginDataMapper.dtoToEntity(it)
                    )
                },
                onFailure = {
                    Result.failure<UserLoginData>(it)
                }
            ))
        }
    }
}
