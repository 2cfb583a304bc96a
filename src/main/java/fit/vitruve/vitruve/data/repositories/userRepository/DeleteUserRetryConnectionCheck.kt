/*
 * Generic counterpart of DeleteUserConnectionCheck for the retry path. Called with whether the
 * backend is reachable, it fails with BackendServerUnreachable without sending, or enqueues the
 * call so DeleteUserRetryCallback maps its outcome to the same callback.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DeleteUserRetryConnectionCheck<T>(
    private val callback: (Result<T?>) -> Unit,
    private val thisVitruveEnqueue: Call<T>
) : (Boolean) -> Unit {
    override fun invoke(isBackendAvailable: Boolean) {
        if (!isBackendAvailable) {
            return callback(Result.failure<T>(
                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
        }
        val retryUserDeleteCallback = DeleteUserRetryCallback(callback)
        thisVitruveEnqueue.enqueue(retryUserDeleteCallback)
    }
}
