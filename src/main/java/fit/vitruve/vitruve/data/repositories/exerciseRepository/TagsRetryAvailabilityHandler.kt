/*
 * Receives the backend availability result and routes the prepared tags call: false reports
 * BackendServerUnreachable through callback without sending any request, and true hands the call
 * to Retrofit asynchronously.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import retrofit2.Call

/**
 * Same availability gate as TagsAvailabilityHandler, but responses go through
 * TagsRetriedResponseCallback. When unavailable, the call is never enqueued.
 */
class TagsRetryAvailabilityHandler(
    val callback: (Result<ExerciseTag>) -> Unit,
    val call: Call<ExerciseTag>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.BackendServerUnreachable
                    )
                )
            )
        } else {
            // A Retrofit Call may be enqueued only once, so a second true invocation on the same
            // handler would throw.
            call.enqueue(
                TagsRetriedResponseCallback(callback)
            )
        }
    }
}
