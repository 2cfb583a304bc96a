/*
 * Restores a session for a user who is already signed in. It first logs in the current user
 * through a callback-based repository. It then resolves that user's profile from the disk cache,
 * or from a remote lookup if the cache has nothing. The login must run first, because the uid,
 * email and token used by both lookups and by the returned SessionDataInfo all come from it. Known
 * failures are translated into AutomaticLoginAttemptError variants, and unrecognised errors are
 * rethrown unchanged.
 */
package fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.LoginCurrentUserError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.authenticationRepository.AuthenticationRepository
import fit.vitruve.vitruve.domain.models.errors.AutomaticLoginAttemptError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserMapperError
import fit.vitruve.vitruve.domain.models.mappers.UserLoginDataMapper
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import fit.vitruve.vitruve.domain.useCases.user.getCurrentUserUseCase.GetCurrentUserUseCase
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultAutomaticLoginAttemptUseCase(
    private val authenticationRepository: AuthenticationRepository,
    private val getCurrentUserUseCase: GetCurrentUserUseCase,
    private val cacheDataManager: CacheDataManager
): AutomaticLoginAttemptUseCase {
    /**
     * Mapper object that turns the repository's login response into UserLoginData.
     */
    private val userLoginDataMapper = UserLoginDataMapper

    override suspend fun execute(deviceId: String): SessionDataInfo = coroutineScope {
        try {
            // Suspends until the repository callback answers; recognised login failures arrive
            // here already translated.
            val currentUser = loginCurrentUser()
            // Prefer the user cached on disk; otherwise fetch it remotely
            val recentUserInDisk = cacheDataManager.userFromDiskFor(currentUser.uid)
            // A cache hit skips the network entirely, so deviceId is only used on a cache miss.
            if(recentUserInDisk != null) {
                SessionDataInfo(
                    uid = currentUser.uid,
                    currentEmail = currentUser.email,
                    user = recentUserInDisk,
                    token = currentUser.token,
                    registrationType = null
                )
            } else {
                // Remote fallback; any NetworkServiceError, AuthenticationError or
                // VitruveUserMapperError it throws is mapped by the catch below.
                val userFound = getCurrentUserUseCase.execute(
                    uid = currentUser.uid,
                    token = currentUser.token,
                    deviceId = deviceId
                )
                SessionDataInfo(
                    uid = currentUser.uid,
                    currentEmail = currentUser.email,
                    user = userFound,
                    token = currentUser.token,
                    registrationType = null
                )
            }
        } catch (error: Throwable) {
            // AutomaticLoginAttemptError passes through as is, and three lower-level errors become
            // new domain errors without the original being passed along. Anything else,
            // cancellation included, is rethrown unchanged.
            throw when(error) {
                is AutomaticLoginAttemptError -> error
                is NetworkServiceError -> AutomaticLoginAttemptError.NetworkServiceError()
                is AuthenticationError -> AutomaticLoginAttemptError.AuthenticationError()
                is VitruveUserMapperError -> AutomaticLoginAttemptError.VitruveUserMapperError()
                else -> error
            }
        }
    }

    /**
     * Bridges the callback API to a suspend call: success resumes with the mapped UserLoginData,
     * and failure resumes with an exception that is thrown at the await point.
     */
    private suspend fun loginCurrentUser(): UserLoginData =
        suspendCoroutine { cont ->
            authenticationRepository.loginCurrentUser { result ->
                result
                    .onSuccess { response ->
                        cont.resume(userLoginDataMapper.dtoToEntity(dto = response))
                    }
                    .onFailure { error ->
                        cont.resumeWithException(
                            when(error) {
                                is LoginCurrentUserError -> {
                                    AutomaticLoginAttemptError.LoginCurrentUserError()
                                }
                                is FirebaseAuthenticationError -> {
                                    // Firebase authentication failures fold into the same
                                    // AuthenticationError that execute uses for the data-layer
                                    // AuthenticationError.
                                    AutomaticLoginAttemptError.AuthenticationError()
                                }
                                else -> { error }
                            }
                        )
                    }
            }
        }

}
