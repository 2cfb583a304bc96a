/*
 * Defines the contract for loading invite user data from a token and a device id; because it
 * extends CancellableTask, a caller can call cancel to abort a pending request.
 */
package fit.vitruve.vitruve.domain.useCases.user.getUserDataUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.user.UserDataFromInvite

interface GetUserDataUseCase: CancellableTask {
    /**
     * The annotation lists the network and authentication errors that execute can throw.
     */
    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String, deviceId: String): UserDataFromInvite?
}
