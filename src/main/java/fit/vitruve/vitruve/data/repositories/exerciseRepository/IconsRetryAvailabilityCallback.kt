/*
 * Checks backend availability before sending an icons request. If the backend is unreachable, the
 * callback gets BackendServerUnreachable; if it is reachable, the call is enqueued with
 * IconsRetryCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import retrofit2.Call

class IconsRetryAvailabilityCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    val call: Call<List<ExerciseIconDto>?>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // The early return keeps the call from being enqueued, so the callback receives only this
        // failure.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(
            IconsRetryCallback(callback),
        )
    }
}
