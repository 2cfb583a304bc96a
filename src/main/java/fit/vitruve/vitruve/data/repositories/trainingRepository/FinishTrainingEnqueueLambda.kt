/*
 * Turns a server-availability answer into either an immediate BackendServerUnreachable failure or
 * an enqueued finish-training call whose HTTP outcome FinishTrainingResponseCallback maps into a
 * Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

internal class FinishTrainingEnqueueLambda(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
): (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        // A false answer fails without sending the request, so call stays unexecuted.
        if(!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(FinishTrainingResponseCallback(callback = callback))
        }
    }
}
