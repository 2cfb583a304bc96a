package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto

import retrofit2.Call

/**
 * A utility class for handling the user creation process, specifically after confirming the
 * availability of the Vitruve Backend API Server.
 *
 * If the server is available, then the user creation request is sent. If not, an error message is
 * generated and passed to the callback function.
 *
 * @property callback A function to be invoked with the result of the operation, whether successful
 * or failed.
 * @property call A Call object corresponding to the user creation request.
 */
internal class AvailabilityCheckCallback(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>
) : (Boolean) -> Unit {

    /**
     * Invoked with a boolean indicating whether a connection to the Vitruve Backend API Server is
     * possible. If possible, it sends the user creation request. If not, it returns an error to 
     * the callback function.
     *
     * @param available A boolean indicating whether a connection to the Vitruve Backend API Server is
     * possible.
     */
    override fun invoke(available: Boolean) {
        // If the server is unreachable, the request is never sent and the caller gets
        // BackendServerUnreachable instead.
        if (!available) {
            callback.invoke(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
            return
        }

        // A Retrofit Call can be executed only once, so this callback must be invoked at most once
        // for a given call.
        val completionHandler = CreateUserCallback(callback)

        call.enqueue(completionHandler)
    }
}
