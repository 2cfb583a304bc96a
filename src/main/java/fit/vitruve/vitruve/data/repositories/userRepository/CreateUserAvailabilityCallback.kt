/*
 * Acts on the result of a backend availability check. When the backend is unreachable it reports a
 * connection failure and sends nothing. Otherwise it enqueues the prepared create-user call, and
 * CreateUserResponseCallback translates the reply.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

internal class CreateUserAvailabilityCallback(
    private val callback: (result: Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }

        call.enqueue(CreateUserResponseCallback(callback))
    }
}
