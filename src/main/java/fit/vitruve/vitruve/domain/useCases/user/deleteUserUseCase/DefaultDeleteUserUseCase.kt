/*
 * Deletes the user's account through the repository, awaiting the callback-based request inside a
 * suspend function. The handle the repository returns is kept in cancellableTask so cancelTask can
 * cancel it. Each execute call first calls cancel on the handle kept from the previous call, if
 * any.
 */
package fit.vitruve.vitruve.domain.useCases.user.deleteUserUseCase

import android.util.Log
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.userRepository.UserRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultDeleteUserUseCase(
    private val userRepository: UserRepository
) : DeleteUserUseCase {

    /**
     * Overwritten on every execute, so only the most recent request can be cancelled.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String) {
        cancelTask()
        suspendCoroutine<Unit> {continuation ->
            cancellableTask = userRepository.deleteUser(token) { result ->
                if (result.isSuccess) {
                    Log.e("DefaultDeleteUserUseCase", "SuccessRequest")
                    continuation.resume(Unit)
                } else {
                    Log.e("DefaultDeleteUserUseCase", "fail : ${result.exceptionOrNull()}")
                    result.exceptionOrNull()?.let { continuation.resumeWithException(it) }
                }
            }
        }
    }

    override suspend fun cancelTask() {
        cancellableTask?.cancel()
    }
}
