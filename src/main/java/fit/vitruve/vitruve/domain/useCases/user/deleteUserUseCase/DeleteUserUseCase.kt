/*
 * Declares account deletion by token, plus a way to cancel the pending request.
 */
package fit.vitruve.vitruve.domain.useCases.user.deleteUserUseCase

import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

interface DeleteUserUseCase {
    @Throws(NetworkServiceError::class)
    suspend fun execute(token: String)
    suspend fun cancelTask()
}
