/*
 * Sends a partial user update and returns the updated User. Empty update data is rejected before
 * any request goes out. Otherwise the data and uid are mapped to a DTO, sent with updateUser, and
 * the callback resumes the coroutine with the mapped User or the failure. The task is stored so
 * that cancel, or the next execute, can abort it.
 */
package fit.vitruve.vitruve.domain.useCases.user.updateVitruveUserUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.repositories.userRepository.UserRepository
import fit.vitruve.vitruve.domain.models.mappers.UpdateUserDataMapper
import fit.vitruve.vitruve.domain.models.mappers.VitruveUserMapper
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData
import fit.vitruve.vitruve.domain.models.user.User
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultUpdateVitruveUserUseCase(private val userRepository: UserRepository): UpdateVitruveUserUseCase {

    private var cancellableTask: CancellableTask? = null
    private val updateDataMapper = UpdateUserDataMapper
    private val vitruveUserMapper = VitruveUserMapper

    override suspend fun execute(token: String, uid: String, updateData: UpdateVitruveUserData): User {
        cancellableTask?.cancel()
        // This check comes after the previous task is cancelled, so calling with empty data still
        // aborts an update that is in flight.
        if (updateData.isEmpty) {
            // This is thrown synchronously, without calling the repository.
            throw UpdateUserError.NoUpdateData()
        }
        return suspendCoroutine { continuation ->
            val dto = updateDataMapper.entityToDto(updateData, uid)
            cancellableTask = userRepository.updateUser(token, dto, ) { result ->
                result
                    .onSuccess {
                        // The mapper already yields a Result, so it is passed on as is
                        continuation.resumeWith(vitruveUserMapper.dtoToVitruveUserEntity(it))
                    }
                    .onFailure {
                        continuation.resumeWithException(it)
                    }
            }
        }
    }

    override fun cancel() {
        cancellableTask?.cancel()
    }
}
