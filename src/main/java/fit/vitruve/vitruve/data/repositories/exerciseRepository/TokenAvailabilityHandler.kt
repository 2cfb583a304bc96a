package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * A class that handles the availability of the network server based on a boolean parameter.
 * Implements the [Function1] interface with a boolean parameter and a void return type.
 *
 * @property callback A higher-order function that takes a [Result] object and returns no value.
 * @property call A [Call] object representing the network request to be executed if the server is available.
 */
class TokenAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    /**
     * Receives the backend availability answer for a request built after a token refresh.
     */
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            // Reachable: the call runs asynchronously and its outcome reaches callback through
            // DownloadExerciseCallback.
            call.enqueue(DownloadExerciseCallback(callback))
        } else {
            // Unreachable: the call is never enqueued, so callback gets BackendServerUnreachable
            // directly.
            callback(
                Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable))
            )
        }
    }
}
