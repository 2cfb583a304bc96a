/*
 * Continues an exercise request after a token refresh completes. A refreshed token is registered
 * as a singleton and used to build a new exercise call. That call either fails immediately with
 * NetworkUnavailable or goes through the injected AvailabilityRepository to
 * ExerciseAvailabilityHandler. callRef then points at the new call. A failed refresh reports the
 * original error passed in at construction.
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

class RefreshTokenCallback(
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

        // The new call is stored even when the network check failed and the call was never sent,
        // keeping the shared reference on the most recent call.
        callRef.element = call
      } catch (e: Throwable) {
        // Registration, building the call or resolving the repository may throw, and any such
        // exception becomes a NetworkServiceError.Failure.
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
      // The original error is reported rather than the refresh failure.
      callback(Result.failure(error))
    }
  }
}
