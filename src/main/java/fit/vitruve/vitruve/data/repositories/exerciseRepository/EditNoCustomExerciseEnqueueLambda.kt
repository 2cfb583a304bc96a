/*
 * Runs once the backend availability check answers. It either reports the backend as unreachable
 * or enqueues the prepared call with an EditNoCustomExerciseCallback that delivers the result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class EditNoCustomExerciseEnqueueLambda(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            // Returning here leaves the call unsent, so the callback fires only once.
            return
        }

        call.enqueue(EditNoCustomExerciseCallback(callback))
    }
}
