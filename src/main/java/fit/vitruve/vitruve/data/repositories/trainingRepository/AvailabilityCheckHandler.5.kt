package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto

import retrofit2.Call

/**
 * A class that acts as a handler for checking the availability of the backend server.
 *
 * If the server is not available, it returns a failure with a NetworkServiceError.ConnectionError
 * wrapping ConnectionFailure.BackendServerUnreachable.
 * Otherwise, it enqueues a TrainingResponseCallback object to handle the training response.
 *
 * @param callback A function that receives a Result containing a TrainingWithSetsDto object if the retrieval
 *                 of the training is successful, otherwise it returns a Result containing an error.
 * @param call The Call object representing the request to the backend server.
 */
class AvailabilityCheckHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>,
) : (Boolean) -> Unit {
    /**
     * Receives the outcome of the backend availability check.
     */
    override fun invoke(available: Boolean) {
        // When the backend is unreachable the request is never sent; the return keeps the call
        // from being enqueued.
        if (!available) {
            val error = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            callback.invoke(Result.failure(error))
            return
        }

        // A Retrofit Call can be enqueued only once, so this handler must not be invoked twice
        // with true.
        call.enqueue(TrainingResponseCallback(callback))
    }
}
