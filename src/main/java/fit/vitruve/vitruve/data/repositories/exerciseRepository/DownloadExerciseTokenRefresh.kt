/*
 * Handles the outcome of a token refresh for an exercise download. On success it registers the new
 * token and builds a fresh download call with it. It then checks network and backend availability
 * before enqueueing, and publishes that call through callRef. On failure it reports the original
 * error rather than the refresh exception.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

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

class DownloadExerciseTokenRefresh(
  private val callback: (result: Result<Unit>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<Unit>>,
  private val error: Throwable,
  private val repository: DefaultExerciseRepository,
  private val token: String,
  private val userId: String,
  private val templateFirebaseId: String
) : (Result<String>) -> Unit {
  override fun invoke(result: Result<String>) {
    if (result.isSuccess) {
      val newToken = result.getOrThrow()

      try {
        registerSingleton(
          FirebaseToken::class,
          FirebaseTokenProvider(newToken)
        )

        val thisVitruveEnqueue = repository
          .exerciseServiceDataSource
          .downloadExercise(
            BearerToken(newToken).toString(),
            userId,
            templateFirebaseId
          )

        // With no network the call is never enqueued, yet it is still stored in callRef below.
        if (!NetworkUtils().isNetworkAvailable())
          callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
        else
          getInjected(AvailabilityRepository::class).isAvailable(
            DownloadExerciseAvailabilityListener(
              callback,
              thisVitruveEnqueue
            )
          )

        callRef.element = thisVitruveEnqueue
      } catch (e: Throwable) {
        // Errors while registering, building or dispatching the call reach the callback wrapped as
        // Failure and are also recorded.
        callback(Result.failure(NetworkServiceError.Failure(e)))
        Firebase.crashlytics.recordException(e)
      }
    }

    // A Kotlin Result holds either a value or an exception, so exactly one of the two branches
    // runs per invocation.
    if (result.exceptionOrNull() != null) {
      Log.e("retrofit", "Could not refresh token")
      callback(Result.failure(error))
    }
  }
}
