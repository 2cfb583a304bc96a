/*
 * Defines the contract for updating a user by uid with a token and returning the result. The
 * declared errors include UpdateUserError, which the default implementation raises for empty
 * update data.
 */
package fit.vitruve.vitruve.domain.useCases.user.updateVitruveUserUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData
import fit.vitruve.vitruve.domain.models.user.User

interface UpdateVitruveUserUseCase: CancellableTask {
    @Throws(UpdateUserError::class, AuthenticationError::class, NetworkServiceError::class)
    suspend fun execute(token: String, uid: String, updateData: UpdateVitruveUserData): User
}
