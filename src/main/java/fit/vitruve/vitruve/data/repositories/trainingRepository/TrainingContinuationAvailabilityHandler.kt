/*
 * Decides whether a prepared training request is sent. A false availability answer fails the
 * callback with BackendServerUnreachable, while a true one enqueues the call with
 * TrainingContinuationResponseCallback to deliver the result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import retrofit2.Call

class TrainingContinuationAvailabilityHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        when (isAvailable) {
            false -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )

            // The result arrives later through Retrofit's asynchronous callback rather than from
            // this method.
            true -> call.enqueue(
                TrainingContinuationResponseCallback(
                    callback
                )
            )
        }
    }
}
