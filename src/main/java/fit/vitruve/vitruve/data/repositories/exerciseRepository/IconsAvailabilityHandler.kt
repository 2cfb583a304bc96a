/*
 * Receives a backend availability flag and either fails the callback right away as
 * BackendServerUnreachable or enqueues the prepared icons call with an IconsResponseCallback,
 * which later reports to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto

import retrofit2.Call

class IconsAvailabilityHandler(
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
            // Returning here keeps the call from being enqueued, so the callback is not reached a
            // second time through a response.
            return
        }

        val onResponse = IconsResponseCallback(callback)

        call.enqueue(onResponse)
    }

}
