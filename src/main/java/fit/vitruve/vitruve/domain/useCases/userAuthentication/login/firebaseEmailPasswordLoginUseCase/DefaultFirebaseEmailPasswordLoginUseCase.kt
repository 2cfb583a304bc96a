/*
 * Turns the repository's callback-based email and password login into a suspend call that returns
 * domain login data. The coroutine resumes with the mapped data on success, or throws the
 * exception held by a failed Result.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.login.firebaseEmailPasswordLoginUseCase

import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import kotlin.coroutines.suspendCoroutine

class DefaultFirebaseEmailPasswordLoginUseCase(
    private val authenticationRepository: AuthenticationRepository
) : FirebaseEmailPasswordLoginUseCase {

    private val loginDataMapper = UserLoginDataMapper

    override suspend fun execute(email: String, password: String): UserLoginData {
        // The repository must invoke the callback exactly once. A second resume throws
        // IllegalStateException, and no call leaves the caller suspended, because suspendCoroutine
        // is not cancellable.
        return suspendCoroutine { continuation ->
            authenticationRepository.login(email, password) { result ->
                continuation.resumeWith(
                    result.map {
                        loginDataMapper.dtoToEntity(it)
                    }
                )
            }
        }
    }
}
