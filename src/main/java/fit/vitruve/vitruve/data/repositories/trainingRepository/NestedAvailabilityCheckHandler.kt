/*
 * Acts as the completion of a backend availability check: given false it fails callback with an
 * unreachable-server error, otherwise it sends the request.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto

import retrofit2.Call

class NestedAvailabilityCheckHandler(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
    private val call: Call<TrainingWithSetsDto>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            callback.invoke(Result.failure(error))
            return
        }
        // The send is asynchronous, so the outcome reaches callback only through
        // NestedTrainingResponseCallback and never from this method.
        call.enqueue(NestedTrainingResponseCallback(callback))
    }
}
