/*
 * Gates a prepared finish-training call on backend availability: when told the backend is
 * reachable it enqueues the call with a FinishTrainingEnqueueCallback, otherwise it reports
 * BackendServerUnreachable.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import kotlin.Result

import retrofit2.Call

internal class FinishTrainingAvailabilityHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) :
    (Boolean) -> Unit {
    override operator fun invoke(isAvailable: Boolean) {
        val localCallback = callback
        val localCall = call
        // When refused here, the call is never enqueued, so the callback receives a single result
        // either way.
        if (!isAvailable) {
            localCallback(Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )))
            return
        }
        val enqueueCallback = FinishTrainingEnqueueCallback(localCallback)
        localCall.enqueue(enqueueCallback)
    }
}
