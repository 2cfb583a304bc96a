/*
 * Links a backend reachability check to the exercise download. If the backend is unreachable, the
 * callback gets a connection error. Otherwise the prepared call is enqueued with
 * ExerciseDownloadCallback, which delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class BackendAvailabilityListener(private val callback: (Result<Unit>) -> Unit, private val vitruveEnqueue: Call<Unit>): (Boolean) -> Unit {
    override fun invoke(isBackendReachable: Boolean) {
        if (!isBackendReachable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            vitruveEnqueue.enqueue(ExerciseDownloadCallback(callback))
        }
    }
}
