/*
 * Gates the retried finish-training request on backend availability: if the backend is
 * unreachable, the callback gets BackendServerUnreachable, otherwise the call is enqueued with
 * FinishTrainingRetryResponseCallback, which maps the response and reports it.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import kotlin.Result

import retrofit2.Call

class FinishTrainingRetryAvailabilityListener(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>):
    (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        // Nothing is sent when the availability check fails, so the callback sees a single
        // unreachable error.
        call.enqueue(FinishTrainingRetryResponseCallback(callback))
    }
}
