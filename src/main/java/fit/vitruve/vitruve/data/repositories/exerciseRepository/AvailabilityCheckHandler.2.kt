/*
 * Links a backend availability check to the exercise request. When the check reports false, the
 * callback gets a BackendServerUnreachable connection error and the call is never sent. Otherwise
 * the call is enqueued, and ExerciseCallbackAdapter maps its reply into the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

internal class AvailabilityCheckHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>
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
        } else {
            call.enqueue(ExerciseCallbackAdapter(callback))
        }
    }
}
