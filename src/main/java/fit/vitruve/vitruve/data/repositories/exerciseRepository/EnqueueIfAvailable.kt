package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import retrofit2.Call

/**
 * A callback invoked when checking the availability of the backend.
 *
 * If the backend is unavailable (`isAvailable == false`), the provided `callback` is invoked with a
 * failure result indicating that the backend server is unreachable.
 *
 * If the backend is available (`isAvailable == true`), this lambda creates an [ExercisesCallback] using the
 * given `callback` and enqueues the [call] for execution.
 *
 * @constructor Captures the callback for handling exercise data retrieval and the call to enqueue.
 *
 * @param isAvailable A Boolean indicating whether the backend is available.
 */
internal class EnqueueIfAvailable(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val call: Call<List<ExerciseDto>>
) :
    (Boolean) -> Unit {
    /**
     * Each availability answer leads to one outcome: an immediate failure, or the call enqueued
     * with ExercisesCallback delivering the result.
     */
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        } else {
            // A Retrofit Call runs only once, so this call must not also be enqueued or executed
            // elsewhere.
            call.enqueue(
                ExercisesCallback(
                    callback = callback
                )
            )
        }
    }

}
