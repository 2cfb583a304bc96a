/*
 * Gates an athlete-exercises request on a backend availability answer: if the server is reachable
 * it enqueues the call with a response callback, otherwise it fails the callback with a
 * BackendServerUnreachable connection error and sends nothing.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

internal class AthleteExercisesAvailabilityCheck(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
): (Boolean) -> Unit {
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
