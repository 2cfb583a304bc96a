/*
 * Gates a retried request on backend availability. When the check reports false, the caller gets a
 * BackendServerUnreachable connection error and the call is never enqueued. Otherwise the call is
 * enqueued with a RetryExerciseResponseCallback that reports to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class RetryAvailabilityListener(
    private val callback: ((Result<ExerciseDto>) -> Unit),
    private val call: Call<ExerciseDto>
) : (Boolean) -> Unit {

    override fun invoke(backendAvailable: Boolean) {
        if (!backendAvailable) {
            val errorResult: NetworkServiceError =
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)

            callback(Result.failure(errorResult))

            // The early return keeps a failed check from also enqueuing the call.
            return
        }

        val callback = RetryExerciseResponseCallback(callback = callback)

        call.enqueue(callback)
    }

}
