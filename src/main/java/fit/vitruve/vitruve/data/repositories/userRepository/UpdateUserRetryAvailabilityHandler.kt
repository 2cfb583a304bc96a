/*
 * Continues a retried user update once backend availability is known. When the backend is
 * reachable it enqueues the call with UpdateUserRetryCallback; otherwise it reports
 * BackendServerUnreachable without sending the call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import retrofit2.Call

class UpdateUserRetryAvailabilityHandler(
  private val callback: (Result<UserDto>) -> Unit,
  private val call: Call<UserDto>,
) : (Boolean) -> Unit {
  override fun invoke(isAvailable: Boolean) {
    when (isAvailable) {
      true -> call.enqueue(UpdateUserRetryCallback(callback))
      else -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
    }
  }
}
