/*
 * Handles the result of a token refresh for the add-repetitions request. On success it registers
 * the new token, builds a retry call with a bearer header, and then checks device network and
 * backend availability before enqueueing it. It also stores the retry call in the shared callRef.
 * If anything in that path throws, the throwable is reported as NetworkServiceError.Failure and
 * recorded in Crashlytics. If the refresh fails, the original error is reported.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class RepetitionsRefreshLambda(
  private val callback: (Result<ResponseBody>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
  private val error: Throwable,
  private val repository: DefaultEncoderAnalyticsRepository,
  private val token: String,
  private val encoderId: String,
  private val repetitionsCountEntity: RepetitionsCountEntity
): Function1<Result<String>, Unit> {

  override operator fun invoke(refreshResult: Result<String>) {
    if (refreshResult.isSuccess) {
      val newToken = refreshResult.getOrThrow()
      try {
        // Registering first means later lookups of FirebaseToken through dependency injection
        // return the refreshed token.
        registerSingleton(
          FirebaseToken::class,
          RepetitionsFirebaseTokenProvider(newToken)
        )
        // The retry call is built before the network check, so it exists and is stored in callRef
        // even when no network is reported.
        val retryCall = repository.encoderAnalyticsDataSource.addRepetitions(
          BearerToken(newToken).toString(),
          encoderId,
          repetitionsCountEntity
        )
        if (!NetworkUtils().isNetworkAvailable()) {
          callback(
            Result.failure(
              NetworkServiceError.ConnectionError(
                ConnectionFailure.NetworkUnavailable
              )
            )
          )
        } else {
          // The connectivity lambda enqueues the retry call only if the backend answers as
          // available.
          getInjected(AvailabilityRepository::class).isAvailable(
            RepetitionsConnectivityLambda(
              callback = callback,
              call = retryCall
            )
          )
        }

        // The holder of callRef now sees the retry call in place of the call that failed.
        callRef.element = retryCall
      } catch (throwable: Throwable) {
        callback(Result.failure(NetworkServiceError.Failure(throwable)))
        Firebase.crashlytics.recordException(throwable)
      }
    }

    // A Result is either success or failure, so exactly one of the two branches runs for any
    // refresh result.
    if (refreshResult.exceptionOrNull() != null) {
      Log.e("retrofit", "Could not refresh token")
      // The callback gets the error that led to the refresh, not the refresh failure.
      callback(Result.failure(error))
    }
  }
}
