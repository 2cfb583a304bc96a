/*
 * Decides, once backend availability is known, whether a rebuilt delete-training call is sent. An
 * unreachable backend fails at once with a connection error; otherwise the call is enqueued, and
 * DeleteTrainingRetryEnqueueCallback translates its outcome for the same callback.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import kotlin.Result
import retrofit2.Call

class DeleteTrainingRetryAvailabilityCallback(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        val shouldComplete = callback

        if (!isAvailable) {
            shouldComplete(Result.failure(
                NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )))
        } else {
            call.enqueue(DeleteTrainingRetryEnqueueCallback(callback = shouldComplete))
        }
    }
}
