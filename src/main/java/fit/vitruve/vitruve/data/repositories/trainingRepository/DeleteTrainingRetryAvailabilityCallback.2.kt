/*
 * Holds back the prepared delete-training call until backend availability is known: true enqueues
 * it with DeleteTrainingRetryResponseCallback, which reports the outcome to this same result
 * callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class DeleteTrainingRetryAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
): (Boolean) -> Unit {

    override operator fun invoke(isAvailable: Boolean) {
        when (isAvailable) {
            true -> call.enqueue(DeleteTrainingRetryResponseCallback(callback))
            // On false nothing is sent, and the caller receives BackendServerUnreachable.
            false -> callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
            )))
        }
    }

}
