/*
 * Receives the result of a backend availability check. When it is true, it enqueues the prepared
 * exercises call with AthleteExercisesCallback, so the response reaches the same lambda. When it
 * is false, it reports BackendServerUnreachable without sending the request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class AvailabilityResultHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // A Retrofit Call can be enqueued only once, so each handler needs its own call.
        if (result) call.enqueue(AthleteExercisesCallback(callback))
        else callback(
            Result.failure(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            )
        )
    }

}
