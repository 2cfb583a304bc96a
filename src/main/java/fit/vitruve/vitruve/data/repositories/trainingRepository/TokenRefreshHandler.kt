/*
 * Continues a training creation after a token refresh. A successful refresh registers the fresh
 * token as the FirebaseToken singleton, builds a new create call with it and, once the local
 * network check passes, lets AvailabilityCallback enqueue it after the backend check; the call is
 * also stored in callRef. A failed refresh reports the error that triggered the refresh rather
 * than the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

internal class TokenRefreshHandler(
  private val callback: (Result<CreatedTrainingDto>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>,
  private val originalError: Throwable,
  private val repository: DefaultTrainingRepository,
  private val token: String,
  private val training: NewTrainingDto
) : (Result<String>) -> Unit {
  override fun invoke(
    result: Result<String>
  ) {
    if (result.isSuccess) {
      val freshToken = result.getOrThrow()
      // Retries the training creation once the token has been refreshed
      try {
        // Registration happens before the retry and is not undone if the retry fails.
        registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(freshToken))
        val call =
          repository.trainingServiceDataSource.createTraining(
            BearerToken(freshToken).toString(),
            training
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
          val availabilityRepository: AvailabilityRepository =
            getInjected(AvailabilityRepository::class)

          availabilityRepository.isAvailable(AvailabilityCallback(callback, call))
        }

        // callRef is updated even when the network is unavailable, but not when building the call
        // throws.
        callRef.element = call
      } catch (exception: Throwable) {
        // An exception from registration, building the call or starting the availability check is
        // reported to the callback and recorded to Crashlytics.
        callback(Result.failure(NetworkServiceError.Failure(exception)))
        Firebase.crashlytics.recordException(exception)
      }
    }

    // A Result is either success or failure, so only one of the two blocks runs for a given
    // result.
    if (result.exceptionOrNull() != null) {
      Log.e("retrofit", "Could not refresh token")
      callback(Result.failure(originalError))
    }
  }
}
