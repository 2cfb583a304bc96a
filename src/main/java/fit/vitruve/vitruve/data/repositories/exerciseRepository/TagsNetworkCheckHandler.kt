/*
 * Receives the result of a backend reachability check and either fails the request at once or
 * enqueues the prepared call. It passes the same callback to TagsEnqueueCallback, so the final
 * Result reaches the original caller.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import kotlin.Result
import retrofit2.Call

/**
 * Continuation of `tags` that enqueues the call once the backend server is reported reachable.
 */
class TagsNetworkCheckHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
): (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            callback(Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            ))
        } else {
            call.enqueue(TagsEnqueueCallback(callback))
        }
    }
}
