/*
 * Gates a prepared tags call on backend reachability. When the availability check reports false,
 * the caller gets BackendServerUnreachable and the call is never sent. Otherwise the call is
 * enqueued asynchronously with TagsResponseCallback, which maps the response to the caller's
 * Result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import retrofit2.Call

class TagsAvailabilityCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback.invoke(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
            return
        }
        call.enqueue(TagsResponseCallback(callback))
    }

}
