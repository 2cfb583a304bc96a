package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Handles the result of a backend availability check.
 * If the backend is reachable, it enqueues the provided retrofit call.
 * Otherwise, it returns a connection error via the callback.
 */
class NetworkAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    /**
     * Processes the backend availability status and reacts accordingly.
     *
     * @param isAvailable whether the backend server is reachable.
     */
    override fun invoke(isAvailable: Boolean) {
        // A false result reports BackendServerUnreachable, and the call is never enqueued, so no
        // request is sent.
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError
                        .ConnectionError(
                            ConnectionFailure
                                .BackendServerUnreachable
                        )
                )
            )
        } else {
            // Retrofit runs the request asynchronously. A Call can be enqueued only once, so each
            // handler needs a freshly built call.
            call.enqueue(NetworkAvailabilityCallback(callback))
        }
    }
}
