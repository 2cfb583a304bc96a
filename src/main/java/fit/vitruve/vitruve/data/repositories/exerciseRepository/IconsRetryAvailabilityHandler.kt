/*
 * Gates the retried icons request on backend availability: when it is unavailable, the callback
 * gets BackendServerUnreachable at once; otherwise the call is enqueued with an
 * IconsRetryResponseCallback, which delivers the result to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import retrofit2.Call

class IconsRetryAvailabilityHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val call: Call<List<ExerciseIconDto>>
) : (
    Boolean
) -> Unit {
    override fun invoke(
        available: Boolean
    ) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            // Without this return the call would also be enqueued, and the callback could receive
            // two results.
            return
        }

        val onResponse = IconsRetryResponseCallback(callback)

        call.enqueue(onResponse)
    }
}
