/*
 * Checks backend availability before sending a retried exercises request. If the backend is
 * unreachable it fails with BackendServerUnreachable; otherwise it enqueues the call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class RetryAvailabilityEnqueueCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        // ExercisesResponseCallback then delivers the single Result for the response or for a
        // transport failure.
        call.enqueue(ExercisesResponseCallback(callback))
    }
}
