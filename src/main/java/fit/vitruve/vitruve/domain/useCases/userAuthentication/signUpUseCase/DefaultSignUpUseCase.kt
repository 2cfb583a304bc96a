/*
 * Adapts the repository's callback-based signUp into a suspending function. The coroutine waits
 * for the single callback, then returns mapped UserLoginData on success or throws the failure's
 * exception.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.signUpUseCase

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import kotlin.coroutines.suspendCoroutine

class DefaultSignUpUseCase(
    private val authenticationRepository: AuthenticationRepository
) : SignUpUseCase {

    /**
     * Refers to the UserLoginDataMapper object, used only to convert the success value.
     */
    private val loginDataMapper = UserLoginDataMapper

    /**
     * Not cancellable while waiting. If the callback is invoked more than once, the second
     * resumeWith throws IllegalStateException.
     */
    override suspend fun execute(
        email: String,
        password: String
    ): UserLoginData = suspendCoroutine { continuation ->
        authenticationRepository.signUp(email, password) { result ->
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
