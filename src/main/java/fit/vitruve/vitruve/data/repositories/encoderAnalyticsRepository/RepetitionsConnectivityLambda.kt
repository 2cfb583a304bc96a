/*
 * Reports a BackendServerUnreachable failure when the backend is down; otherwise enqueues the call
 * with a RepetitionsResponseCallback, which turns the HTTP outcome into a Result.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import retrofit2.Call

class RepetitionsConnectivityLambda(
  private val callback: (Result<ResponseBody>) -> Unit,
  private val call: Call<ResponseBody>
): Function1<Boolean, Unit> {

  override operator fun invoke(isAvailable: Boolean) {
    if (!isAvailable) {
      callback(
        Result.failure(
          NetworkServiceError.ConnectionError(
            ConnectionFailure.BackendServerUnreachable
          )
        )
      )
      // Returning here means a reported failure is never followed by a network call.
      return
    }

    call.enqueue(RepetitionsResponseCallback(callback))
  }
}
