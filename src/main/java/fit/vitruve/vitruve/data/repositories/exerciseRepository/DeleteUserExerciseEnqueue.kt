/*
 * Acts on the Boolean result of a backend availability check. When that value is false, the delete
 * request is not sent and the callback gets BackendServerUnreachable. When it is true, the stored
 * call is enqueued, and DeleteUserExerciseCallback handles its reply.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import retrofit2.Call

class DeleteUserExerciseEnqueue(
    private val callback: (Result<Unit>) -> Unit,
    private val call: Call<Unit>
) : (Boolean) -> Unit {
    override fun invoke(statusCode: Boolean) {
        if (!statusCode) {
            val error =
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.BackendServerUnreachable
                )
            callback(Result.failure(error))
        } else {
            call.enqueue(DeleteUserExerciseCallback(callback))
        }
    }
}
