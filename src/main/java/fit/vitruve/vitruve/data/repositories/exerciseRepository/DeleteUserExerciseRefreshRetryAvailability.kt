/*
 * Decides whether the delete call is sent. A false availability answer fails with
 * BackendServerUnreachable and leaves the call unsent. A true answer enqueues the call with the
 * response mapper.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import kotlin.Result

import retrofit2.Call

internal class DeleteUserExerciseRefreshRetryAvailability(private val callback: (Result<Unit>) -> Unit, private val call: Call<Unit>) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if (!isAvailable) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return
        }
        call.enqueue(DeleteUserExerciseRefreshRetryEnqueue(callback))
    }
}
