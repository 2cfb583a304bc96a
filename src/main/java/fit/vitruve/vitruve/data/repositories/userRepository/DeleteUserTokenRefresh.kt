/*
 * Continues a delete-user request once a token refresh finishes. On success it registers the new
 * token for later FirebaseToken lookups and builds a fresh delete call with a bearer header from
 * it. It sends that call only if the device has a network and the availability check passes. On
 * failure it logs and reports the original error given at construction rather than the refresh
 * failure.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class DeleteUserTokenRefresh(
  private val callback: (Result<Unit>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<Unit>>,
  private val error: Throwable,
  private val repository: DefaultUserRepository,
  private val token: String,
) : (Result<String>) -> Unit{
  override fun invoke(tokenResult: Result<String>) {
    if(tokenResult.isSuccess) {
      val newToken = tokenResult.getOrThrow()
      try {
        // Make the refreshed token available before retrying the request
        registerSingleton(
          FirebaseToken::class,
          DeleteUserTokenProvider(newToken)
        )
        // The bearer header is built from the refreshed token.
        val call = repository.userServiceDataSource.deleteUser(BearerToken(newToken).toString())
        val networkUtils: NetworkUtils = NetworkUtils()
        // With no device network, the call is built but never enqueued, and the callback gets
        // NetworkUnavailable.
        if(!networkUtils.isNetworkAvailable())
          callback(Result.failure(exception = NetworkServiceError.ConnectionError(
            ConnectionFailure.NetworkUnavailable
          )))
        else {
          val availabilityRepository = getInjected(AvailabilityRepository::class)
          availabilityRepository.isAvailable(DeleteUserNetworkCheck(callback, call))
        }
        // The new call is stored whether or not it was dispatched, replacing the previous call
        // held in callRef.
        callRef.element = call
      } catch (e: Throwable) {
        callback(Result.failure(
          exception = NetworkServiceError.Failure(
            cause = e
          )
        ))
        Firebase.crashlytics.recordException(e)
      }
    }
    // isSuccess and isFailure are mutually exclusive, so only one of the two branches runs.
    if(tokenResult.isFailure) {
      Log.e("retrofit", "Could not refresh token")
      callback(Result.failure(error))
    }
  }
}
