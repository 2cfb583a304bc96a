/*
 * Serves as the availability callback for the create-exercise request. Given false, it reports
 * BackendServerUnreachable without sending anything. Given true, it enqueues the supplied call
 * with a CreateExerciseCallback, which maps the response and passes it to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

internal class CreateExerciseEnqueue(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val enqueueCall: Call<ExerciseDto>
) : (Boolean) -> Unit {

    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }

        enqueueCall.enqueue(
            CreateExerciseCallback(
                callback = callback
            )
        )
    }
}
