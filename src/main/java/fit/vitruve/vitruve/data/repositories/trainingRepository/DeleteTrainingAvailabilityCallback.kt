/*
 * Gates the prepared delete-training call on a backend availability result: true enqueues it with
 * DeleteTrainingResponseCallback, which hands the outcome to the same result callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class DeleteTrainingAvailabilityCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>,
): (Boolean) -> Unit {

    override operator fun invoke(isAvailable: Boolean) {
        when (isAvailable) {
            true -> call.enqueue(DeleteTrainingResponseCallback(callback))
            // On false the request is never sent, and the caller gets BackendServerUnreachable.
            false -> callback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
            )))
        }
    }

}
