/*
 * Fetches the current user for a token and device id by turning the repository's callback into a
 * suspend call and mapping a success to UserDataFromInvite. Each call first cancels the tasks kept
 * from the previous call, then stores the new request's task so that cancel can reach it.
 */
package fit.vitruve.vitruve.domain.useCases.user.getUserDataUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.userRepository.UserRepository
import fit.vitruve.vitruve.domain.models.mappers.VitruveUserMapper
import fit.vitruve.vitruve.domain.models.user.UserDataFromInvite
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultGetUserDataUseCase(private val userRepository: UserRepository): GetUserDataUseCase {

    private var cancellableTasks: List<CancellableTask> = mutableListOf()

    override suspend fun execute(token: String, deviceId: String): UserDataFromInvite {
        // This runs before the new request starts, so a second execute on the same instance
        // cancels a request from an earlier call that is still pending.
        cancel()
        return suspendCoroutine { continuation ->
            val task = userRepository.getCurrentUser(token, deviceId) { result ->
                result
                    .onSuccess {
                        // Only the success branch goes through VitruveUserMapper, and the value it
                        // returns from toUserData is what the caller gets.
                        continuation.resume(with(VitruveUserMapper) { it.toUserData() })

                    }
                    .onFailure {
                        continuation.resumeWithException(it)
                    }
            }
            // The list is replaced, not added to, so cancel only reaches the latest request;
            // listOfNotNull gives an empty list when no task comes back.
            cancellableTasks = listOfNotNull(task)
        }
    }

    /**
     * Each stored task is cancelled, and the list is not cleared afterwards.
     */
    override fun cancel() {
        this.cancellableTasks.forEach { it.cancel() }
    }
}
