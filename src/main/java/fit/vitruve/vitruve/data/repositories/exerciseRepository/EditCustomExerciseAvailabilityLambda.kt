/*
 * Gates an edit-exercise request on whether the backend is reachable. When the check reports
 * false, the callback gets a BackendServerUnreachable connection error; otherwise the prepared
 * call is sent asynchronously and EditCustomExerciseCallback handles its outcome.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class EditCustomExerciseAvailabilityLambda(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) :
    Function1<Boolean, Unit> {
    override fun invoke(backendAvailable: Boolean) {
        if (!backendAvailable) {
            callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            return
        }

        call.enqueue(EditCustomExerciseCallback(callback))
    }
}
