/*
 * Used on the retry token path. It enqueues the rebuilt exercises call when the backend reports it
 * is reachable. Otherwise it fails the callback with BackendServerUnreachable, as the non-retry
 * check does.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AthleteExercisesRetryAvailabilityCheck(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
):(Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if(isAvailable) {
            call.enqueue(
                AthleteExercisesResponseCallback(callback)
            )
        } else {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
    }
}
