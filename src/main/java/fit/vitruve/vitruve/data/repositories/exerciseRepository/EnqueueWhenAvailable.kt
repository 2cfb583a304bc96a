/*
 * Acts as the handler for a backend availability check. When the backend is unreachable, it fails
 * the callback with BackendServerUnreachable without sending the call. Otherwise it enqueues the
 * prepared call with AthleteExercisesCallback, which delivers the outcome.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

internal class EnqueueWhenAvailable(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            call.enqueue(AthleteExercisesCallback(callback))
        }
    }

}
