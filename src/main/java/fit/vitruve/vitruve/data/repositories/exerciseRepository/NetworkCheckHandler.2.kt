/*
 * Continues a request once backend availability is known. An unavailable backend is reported as
 * BackendServerUnreachable without sending anything; otherwise the given call is enqueued with
 * RetryExerciseUpdateCallback, which maps its outcome.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class NetworkCheckHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            val error =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            callback(Result.failure(error))
            return
        }

        call.enqueue(RetryExerciseUpdateCallback(callback))
    }
}
