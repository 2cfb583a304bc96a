/*
 * Reacts to a backend availability check. An unavailable backend yields a BackendServerUnreachable
 * connection error for the callback. An available one enqueues the call, with a
 * RetryExerciseResponseCallback wrapping that same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

internal class RetryAvailabilityHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>,
) : (Boolean) -> Unit {
    override operator fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            // Without this return, the call would still be sent after the failure had been
            // reported.
            return
        }
        call.enqueue(RetryExerciseResponseCallback(callback))
    }
}
