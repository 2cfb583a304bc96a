package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

/**
 * A listener that receives whether the backend server is available.
 *
 * If the backend server is available, it proceeds to make the API call to create a new user.
 * If the backend server is unreachable, it returns a failure result.
 *
 * @property callback The callback to be invoked with the result of the user creation request.
 * @property call The API call to create a new user.
 */
class UserCreationAvailabilityListener(
    private val callback: (Result<UserDto>) -> Unit,
    private val call: Call<UserDto>,
) : (Boolean) -> Unit {

    /**
     * Invoked when the backend server availability is determined.
     *
     * If the backend server is unavailable, it invokes the callback with a failure result indicating
     * that the server is unreachable. If the server is available, it proceeds to make the API call
     * and enqueue the response to be handled by the UserCreationCallback.
     *
     * @param isAvailable Boolean indicating whether the backend server is available.
     */
    override fun invoke(isAvailable: Boolean) {
        // When the backend is unavailable, the failure is reported and the call is never enqueued,
        // so no request is sent.
        if (isAvailable.not()) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        // A Retrofit call can be enqueued only once. The result arrives asynchronously through
        // UserCreationCallback.
        call.enqueue(UserCreationCallback(callback))
    }
}
