/*
 * Turns the repository's callback-based sendVerificationEmail into a suspending call. execute
 * suspends until the callback fires, then returns the mapped UserLoginData or throws the
 * repository's failure. No state is kept between calls.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationEmailUseCase

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import kotlin.coroutines.suspendCoroutine

class DefaultSendVerificationEmailUseCase(
    private val authenticationRepository: AuthenticationRepository
) : SendVerificationEmailUseCase {

    /**
     * Refers to the UserLoginDataMapper object itself; dtoToEntity turns the repository's success
     * value into the domain UserLoginData.
     */
    private val loginDataMapper = UserLoginDataMapper

    /**
     * suspendCoroutine does not react to cancellation, and the repository must invoke the callback
     * exactly once: a second resume throws IllegalStateException.
     */
    override suspend fun execute(
        email: String,
        password: String
    ): UserLoginData = suspendCoroutine { continuation ->
        authenticationRepository.sendVerificationEmail(email, password) { result ->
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
