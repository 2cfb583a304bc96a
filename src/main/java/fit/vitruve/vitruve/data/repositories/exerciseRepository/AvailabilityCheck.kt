/*
 * Gates a prepared exercises call on a server-availability answer. When the server is unreachable,
 * it fails the callback with BackendServerUnreachable and never sends the call. Otherwise it
 * enqueues the call with an AthleteExercisesCallback, so the same callback gets the response.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class AvailabilityCheck(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(isServerAvailable: Boolean) {
        if (!isServerAvailable) {
            val error = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            callback(Result.failure(error))
            return
        }

        val athleteExercisesCallback = AthleteExercisesCallback(callback)
        call.enqueue(athleteExercisesCallback)
    }
}
