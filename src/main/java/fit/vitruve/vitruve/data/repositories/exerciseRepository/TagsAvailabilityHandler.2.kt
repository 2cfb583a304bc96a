/*
 * Gates an already built exercise-tags call on a backend availability check. A false status fails
 * the callback at once; a true status sends the call asynchronously.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

import retrofit2.Call

internal class TagsAvailabilityHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
): (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        // When the backend is reported unreachable, the call is never sent.
        if (!status) {
            return callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        }
        // The response is decoded into the same callback that the caller passed in.
        val cb = TagsEnqueueCallback(callback)
        call.enqueue(cb)
    }
}
