/*
 * Same availability gate as the first attempt, but a true answer enqueues the call with
 * FinishTrainingRetryResponseCallback so retry responses go through that mapper.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class FinishTrainingRetryEnqueueLambda(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
): (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        // Unavailable server short-circuits with BackendServerUnreachable and the call is never
        // sent.
        if(!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(FinishTrainingRetryResponseCallback(callback = callback))
        }
    }
}
