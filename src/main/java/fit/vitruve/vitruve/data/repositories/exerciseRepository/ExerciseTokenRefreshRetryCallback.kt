/*
 * Resumes an exercise fetch once a token refresh finishes. On success it registers the new token
 * as a singleton and builds a new exercise call authorized with that token. It then fails fast
 * with NetworkUnavailable when there is no network, or otherwise passes the callback and call to
 * ExerciseAvailabilityHandler through the injected AvailabilityRepository. The new call is
 * published through callRef. If the refresh failed, it reports the error given at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class ExerciseTokenRefreshRetryCallback(
  private val callback: (Result<ExerciseDto>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
  private val error: Throwable,
  private val repository: DefaultExerciseRepository,
  private val token: String,
  private val exerciseId: String
) : (Result<String>) -> Unit {
  override fun invoke(result: Result<String>) {
    if (result.isSuccess) {
      val newToken = result.getOrThrow()
      try {
        registerSingleton { FirebaseToken(newToken) }

        val call = repository.exerciseServiceDataSource.exercise(
          BearerToken(newToken).toString(),
          exerciseId
        )

        val networkUtils = NetworkUtils()
        if (!networkUtils.isNetworkAvailable()) {
          callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
        } else {
          val availabilityRepository = getInjected<AvailabilityRepository>()
          availabilityRepository.isAvailable(callback = ExerciseAvailabilityHandler(callback, call))
        }

        // The call is assigned even when the network was unavailable and it was never dispatched,
        // so the shared reference holds the latest call built.
        callRef.element = call
      } catch (e: Throwable) {
        // Any exception from registration, call construction or the availability lookup is
        // reported as a generic Failure.
        callback(
          Result.failure(
            NetworkServiceError.Failure(
              cause = e
            )
          )
        )
        Firebase.crashlytics.recordException(e)
      }
    }

    if (result.isFailure) {
      Log.e("retrofit", "Could not refresh token")
      // The refresh error itself is dropped, so the caller sees the error that led to the retry.
      callback(Result.failure(error))
    }
  }
}
