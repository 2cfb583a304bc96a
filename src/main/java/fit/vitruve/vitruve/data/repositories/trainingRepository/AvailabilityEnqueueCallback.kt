/*
 * Gates a single Retrofit call on a Boolean backend availability answer;
 * UpdateTrainingSetsTokenRetryHandler passes it to AvailabilityRepository.isAvailable, and the
 * answer either sends the call or fails without executing it.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class AvailabilityEnqueueCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    /**
     * A Retrofit call may be enqueued only once, so this instance expects a single true answer.
     */
    override fun invoke(isAvailable: Boolean) {
        if (isAvailable) {
            // Backend is available, enqueue the call
            call.enqueue(EnqueueResponseCallback(callback))
        } else {
            // Backend is unavailable, return connection error
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
