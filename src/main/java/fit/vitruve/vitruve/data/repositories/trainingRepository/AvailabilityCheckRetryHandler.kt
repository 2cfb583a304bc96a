package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import retrofit2.Call

/**
 * Represents a handler for the availability check result.
 *
 */
class AvailabilityCheckRetryHandler(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val call: Call<List<RepetitionDto>>
) : (Boolean) -> Unit {

    /**
     * Invokes the handler with the given availability status.
     *
     * @param result true if the backend server is available, false otherwise.
     */
    override fun invoke(result: Boolean) {
        // If the backend is reported unreachable, the call is never enqueued and the caller gets
        // BackendServerUnreachable instead.
        if (!result) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        // A Retrofit Call can be enqueued only once, so this handler must be invoked at most once
        // with true.
        call.enqueue(RepetitionsCallback(callback))
    }
}
