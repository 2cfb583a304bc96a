/*
 * Gates the retry call on backend availability. If the backend is unreachable, it fails with
 * BackendServerUnreachable. Otherwise it enqueues the call with DeleteUserRetryCallback, which
 * accepts this Result<Unit?> callback because Result is covariant.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class DeleteUserRetryNetworkCheck(
  private val callback: (Result<Unit?>) -> Unit,
  private val call: Call<Unit>
) : (Boolean) -> Unit{
  override fun invoke(isBackendAvailable: Boolean) {
    if(!isBackendAvailable) return callback(Result.failure(exception = NetworkServiceError.ConnectionError(
      ConnectionFailure.BackendServerUnreachable
    )))
    call.enqueue(DeleteUserRetryCallback(callback))
  }
}
