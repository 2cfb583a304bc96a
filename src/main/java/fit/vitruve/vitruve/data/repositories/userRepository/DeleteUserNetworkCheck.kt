package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

/**
 * Runs after the backend availability check and sends the request only when the backend answered.
 */
class DeleteUserNetworkCheck(
  private val callback: (Result<Unit>) -> Unit,
  private val call: Call<Unit>
) : (Boolean) -> Unit{
  override fun invoke(isBackendAvailable: Boolean) {
    // The call is never enqueued in this case.
    if(!isBackendAvailable) return callback(Result.failure(exception = NetworkServiceError.ConnectionError(
      ConnectionFailure.BackendServerUnreachable
    )))
    call.enqueue(DeleteUserCallback(callback))
  }
}
