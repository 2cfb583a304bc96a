/*
 * Gates a prepared download call on a backend reachability answer: false reports the backend as
 * unreachable, and true enqueues the call with DownloadExerciseCallback delivering the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class AvailabilityCallback(
    val callback: (Result<Unit>) -> Unit,
    val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DownloadExerciseCallback(callback))
    }
}
