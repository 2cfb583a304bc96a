/*
 * Decides what happens to an add-records request once backend availability is known. When the
 * backend is reachable, the prepared call is enqueued with an AddRecordsCallback. Otherwise a
 * BackendServerUnreachable connection failure is built and classified. Unauthorized errors, and
 * InvalidResponse errors with code 401 or 5xx, start a token refresh whose callback gets the error
 * and the request data. Every other error goes straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import retrofit2.Call

/**
 * callRef is shared with the callbacks it creates so they can replace the call it points to;
 * token, encoderId and addRecordsEntity are passed on so a later step can rebuild the request.
 */
class AddRecordsRequestAvailabilityHandler(
    private val call: Call<ResponseBody>,
    private val callback: (Result<ResponseBody>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ResponseBody>?>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderId: String,
    private val addRecordsEntity: AddRecordsEntity
): Function1<Boolean, Unit> {

  /**
   * isAvailable is the backend reachability flag passed in by the availability check.
   */
  override operator fun invoke(isAvailable: Boolean) {
    if (!isAvailable) {
      val result = Result.failure<ResponseBody>(
        NetworkServiceError.ConnectionError(
          ConnectionFailure.BackendServerUnreachable
        )
      )
      if (result.isSuccess) {
        callback(result)
      }
      val error = result.exceptionOrNull() ?: return
      // Only unauthorized and 401/5xx responses trigger a token refresh and retry
      if (error !is AuthenticationError.Unauthorized) {
        // For example, an InvalidResponse with code 404 is reported at once, while one with code
        // 503 or 401 falls through to the refresh.
        if (error !is NetworkServiceError.InvalidResponse ||
          (error.httpCode != 401 && error.httpCode !in 500..599)) {
          callback(Result.failure(error))
          return
        }
      }
      // The refresh callback gets the classified error so it can report it if the refresh fails.
      getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
        true,
        DefaultEncoderAnalyticsRepositoryAddRecordsCallback(callback, callRef, error, repository, token, encoderId, addRecordsEntity)
      )
      return
    }

    // The original call is sent only on this path, with the same callback, callRef and request
    // data handed to its response handler.
    call.enqueue(
      AddRecordsCallback(callback, callRef, repository, token, encoderId, addRecordsEntity)
    )
  }
}
