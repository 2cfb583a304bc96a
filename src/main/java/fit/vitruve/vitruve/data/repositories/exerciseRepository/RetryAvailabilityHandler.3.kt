/*
 * Runs a prepared icons call only if the backend is reported available. When it is unavailable,
 * the callback gets a BackendServerUnreachable connection error and the call is never enqueued.
 * Otherwise the call is enqueued with RetryIconsResponseCallback, which reports the outcome to the
 * same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import retrofit2.Call

internal class RetryAvailabilityHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>
): (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        val newListener: (Result<List<ExerciseIconDto>>) -> Unit = callback
        if (!isAvailable) {
            val backendError = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            newListener(Result.failure(backendError))
            return
        }

        call.enqueue(RetryIconsResponseCallback(newListener))
    }
}
