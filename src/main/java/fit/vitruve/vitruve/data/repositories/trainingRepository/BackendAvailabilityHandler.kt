package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import retrofit2.Call

/**
 * Callback invoked by the [AvailabilityRepository] with the backend availability.
 *
 * If the backend is reachable, enqueues the Retrofit call with a [TrainingResponseCallback]
 * to handle the HTTP response. If unreachable, immediately emits a
 * [NetworkServiceError.ConnectionError] with [ConnectionFailure.BackendServerUnreachable].
 */
internal class BackendAvailabilityHandler(
    private val call: Call<TrainingWithSetsDto>,
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
) : (Boolean) -> Unit {
    /**
     * When the backend is reported unreachable nothing is sent; otherwise the request's outcome
     * reaches the callback through TrainingResponseCallback.
     */
    override fun invoke(available: Boolean) {
        if (!available) {
            // Backend is unavailable
            callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
            // Stops here so a failed availability check never also enqueues the call.
            return
        }
        // Enqueue the actual request
        call.enqueue(TrainingResponseCallback(callback))
    }
}
