/*
 * Gates a prepared user deletion call on backend availability. Invoked with the check's outcome,
 * it either fails fast with BackendServerUnreachable or enqueues the call with a
 * DeleteUserCallback reporting to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DeleteUserConnectionCheck(private val callback: (Result<Unit>) -> Unit, private val thisVitruveEnqueue: Call<Unit>) :
        (Boolean) -> Unit {

    override fun invoke(isBackendAvailable: Boolean) {
        if (!isBackendAvailable) {
            return callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
        val deleteUserCallback = DeleteUserCallback(callback)
        thisVitruveEnqueue.enqueue(deleteUserCallback)
    }
}
