/*
 * Acts on the backend availability answer for an already built exercise call. If the backend is
 * unavailable, the caller gets BackendServerUnreachable. If it is available, the call starts
 * asynchronously with RetryExerciseResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import retrofit2.Call

class RetryAvailabilityResultHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Call<ExerciseDto>,
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // The call is never enqueued on this path.
        if (!isAvailable) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // This local shadows the field; the field is wrapped, so responses go straight to the
            // original caller.
            val callback = RetryExerciseResponseCallback(callback)
            call.enqueue(callback)
        }
    }
}
