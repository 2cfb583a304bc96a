/*
 * Runs an edit-exercise Retrofit call only after an availability check: false reports
 * BackendServerUnreachable without sending, true enqueues the call with
 * EditCustomExerciseResponseCallback, which delivers the result later.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

internal class EditCustomExerciseAvailabilityCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        when (isAvailable) {
            false ->
                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            true -> call.enqueue(
                EditCustomExerciseResponseCallback(
                    callback
                )
            )
        }
    }
}
