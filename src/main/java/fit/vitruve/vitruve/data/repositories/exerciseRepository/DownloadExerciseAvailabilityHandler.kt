package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

/**
 * Handles the result of a backend availability check.
 * If the backend is reachable, it enqueues the provided retrofit call.
 * Otherwise, it returns a connection error via the callback.
 */
class DownloadExerciseAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    /**
     * Processes the backend availability status and reacts accordingly.
     *
     * @param isAvailable whether the backend server is reachable.
     */
    override fun invoke(isAvailable: Boolean) {
        // A false result reports BackendServerUnreachable, and the call is never enqueued or sent.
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
            // Responses are mapped by DownloadExerciseCallback. A Call can be enqueued only once,
            // so each handler needs a fresh call.
            call.enqueue(DownloadExerciseCallback(callback))
        }
    }
}
