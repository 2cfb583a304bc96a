/*
 * Enqueues the rebuilt edit request once the backend availability check passes, with
 * EditCustomExerciseCallback translating the response; if the backend is unreachable, the callback
 * gets a BackendServerUnreachable failure and nothing is sent.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class EditCustomExerciseEnqueueHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>,
): (Boolean) -> Unit {
    override operator fun invoke(
        backendServerIsAvailable: Boolean
    ) {
        if (!backendServerIsAvailable) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
            // Responses from here go to EditCustomExerciseCallback, which has no token-refresh
            // path.
            return
        }
        call.enqueue(
            EditCustomExerciseCallback(
                callback = callback
            )
        )
    }
}
