/*
 * Receives the backend availability flag and does one of two things. If the backend is
 * unavailable, it fails the callback at once with a BackendServerUnreachable connection error.
 * Otherwise it enqueues the prepared call, whose outcome DownloadExerciseCallback turns into a
 * Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

internal class DownloadExerciseAvailabilityTask(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<Unit>(exception = error)
            callback(result)
        } else {
            val downloadCallback = DownloadExerciseCallback(callback = callback)
            call.enqueue(downloadCallback)
        }
    }

}
