/*
 * Finishes a pending delete once backend availability is known: if the backend is unreachable it
 * reports BackendServerUnreachable, otherwise it enqueues the call with
 * DeleteTrainingResponseCallback, which delivers the final Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class EnqueueWhenAvailable(val callback: (Result<Unit>) -> Unit, val call :Call<Unit>): (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if(!available){
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteTrainingResponseCallback(callback))
    }
}
