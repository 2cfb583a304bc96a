/*
 * Registers a new user: it maps NewUserData to a DTO, sends it through the repository's createUser
 * callback and suspends until that callback fires. The response DTO is mapped to a User. The one
 * stored task is replaced on every call, so cancel only affects the most recent request.
 */
package fit.vitruve.vitruve.domain.useCases.user.registerNewVitruveUserUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.userRepository.UserRepository
import fit.vitruve.vitruve.domain.models.mappers.NewUserDataMapper
import fit.vitruve.vitruve.domain.models.mappers.VitruveUserMapper
import fit.vitruve.vitruve.domain.models.user.NewUserData
import fit.vitruve.vitruve.domain.models.user.User
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultRegisterNewVitruveUserUseCase(private val userRepository: UserRepository): RegisterNewVitruveUserUseCase {

    private var cancellableTask: CancellableTask? = null
    private val newUserMapper = NewUserDataMapper
    private val userMapper = VitruveUserMapper

    override suspend fun execute(token: String, newUserData: NewUserData): User {
        // Cancels the previous registration first, so only one create request per instance is
        // tracked at a time.
        cancellableTask?.cancel()
        // The mapping happens before suspending, so a mapper exception is thrown directly and no
        // request is sent.
        val newUserDto = newUserMapper.entityToDto(newUserData)
        return suspendCoroutine { continuation ->
            cancellableTask = userRepository.createUser(token, newUserDto) { result ->
                result
                    .onSuccess {
                        // The mapper already yields a Result, so it is passed on as is
                        continuation.resumeWith(userMapper.dtoToVitruveUserEntity(it))
                    }
                    .onFailure {
                        // Repository failures reach the caller as the exception itself, with no
                        // wrapping.
                        continuation.resumeWithException(it)
                    }
            }
        }
    }

    override fun cancel() {
        cancellableTask?.cancel()
    }
}
