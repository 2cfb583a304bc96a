/*
 * Acts on a backend availability check for a prepared tags call: if unavailable, the callback gets
 * BackendServerUnreachable and the call is never sent; otherwise it is enqueued with
 * TagsResponseCallback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import retrofit2.Call

class TagsAvailabilityHandler(val callback: (Result<ExerciseTag>) -> Unit, val call: Call<ExerciseTag>) :
    (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                )
            )
            return
        }
        call.enqueue(TagsResponseCallback(callback))
    }
}
