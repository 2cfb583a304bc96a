/*
 * Contract for fetching the current user as a suspend call that can also be cancelled through
 * CancellableTask. A caller gets a User back or one of the declared errors.
 */
package fit.vitruve.vitruve.domain.useCases.user.getCurrentUserUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserMapperError
import fit.vitruve.vitruve.domain.models.user.User

interface GetCurrentUserUseCase: CancellableTask {
    /**
     * Lists for Java callers the error types this call may throw.
     */
    @Throws(NetworkServiceError::class, AuthenticationError::class, VitruveUserMapperError::class)
    suspend fun execute(
        uid: String,
        token: String,
        deviceId: String
    ): User
}
