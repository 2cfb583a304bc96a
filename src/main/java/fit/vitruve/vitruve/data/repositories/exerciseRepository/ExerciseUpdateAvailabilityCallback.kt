/*
 * Takes a backend availability flag and either fails the caller's callback at once or enqueues the
 * prepared update call, whose response ExerciseUpdateCallback turns into a Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

internal class ExerciseUpdateAvailabilityCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        // When the backend is unreachable, the call is never enqueued.
        if (!available) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(ExerciseUpdateCallback(callback))
    }
}
