/*
 * Like NetworkCheckHandler, it fails with BackendServerUnreachable when the backend is down.
 * Otherwise it enqueues the call with RetryExerciseListCallback, which maps HTTP codes and
 * messages to typed errors.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

internal class RetryNetworkCheckHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            // the backend server could not be reached
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            this.callback(Result.failure(error))
        } else {
            // Retrofit allows a Call to be executed or enqueued only once, so the call handed in
            // must still be fresh.
            this.call.enqueue(RetryExerciseListCallback(this.callback))
        }
    }
}
