/*
 * Gates an already built exercises request on a backend availability check. If the backend is
 * unreachable it reports BackendServerUnreachable; otherwise it enqueues the call with
 * ExercisesResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

class AvailabilityEnqueueCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        // In this branch the call is never enqueued, so no request reaches the server and the
        // callback gets exactly this one failure.
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }

        call.enqueue(ExercisesResponseCallback(callback))
    }
}
