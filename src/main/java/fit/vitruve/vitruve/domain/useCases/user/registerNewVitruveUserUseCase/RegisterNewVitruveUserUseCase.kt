/*
 * Defines the contract for creating a user from NewUserData with a token. Besides network,
 * authentication and creation errors, a failure to map the response into a User is also declared.
 */
package fit.vitruve.vitruve.domain.useCases.user.registerNewVitruveUserUseCase

import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserMapperError
import fit.vitruve.vitruve.domain.models.user.NewUserData
import fit.vitruve.vitruve.domain.models.user.User

interface RegisterNewVitruveUserUseCase: CancellableTask {
    @Throws(NetworkServiceError::class, AuthenticationError::class, CreateUserError::class, VitruveUserMapperError::class)
    suspend fun execute(token: String, newUserData: NewUserData): User
}
