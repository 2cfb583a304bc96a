/*
 * Retries a create-exercise-from-template request once the refresh Result arrives. On success it
 * registers the new token as the FirebaseToken singleton and builds a fresh call with that token
 * as bearer. Without network it fails at once; otherwise it starts the availability check with
 * CreateExerciseFromTemplateAvailabilityHandler, which enqueues the call. The fresh call is also
 * stored in the shared callRef. If the refresh failed, the caller gets the original error passed
 * in, not the refresh's exception.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

class CreateExerciseFromTemplateTokenRefreshHandler (
  private val callback: (Result<ExerciseDto>) -> Unit,
  private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
  private val error: Throwable,
  private val repository: DefaultExerciseRepository,
  private val token: String,
  private val userId: String,
  private val dto: NewExerciseFromTemplateDto
): (Result<String>) -> Unit {
  override fun invoke(result: Result<String>) {
    if (result.isSuccess) {
      val newToken = result.getOrThrow()
      try {
        registerSingleton { FirebaseToken(newToken) }
        val call = repository.exerciseServiceDataSource.createExerciseFromTemplate(
          BearerToken(newToken).toString(),
          userId,
          dto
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
          val availabilityRepository = getInjected<AvailabilityRepository>()
          availabilityRepository.isAvailable(CreateExerciseFromTemplateAvailabilityHandler(callback, call))
        }

        // callRef is set in both the offline and online branches, after the availability check has
        // been started, so holders of callRef see the retry call either way.
        callRef.element = call
      } catch (e: Throwable) {
        callback(
          Result.failure(
            NetworkServiceError.Failure(
              e
            )
          )
        )
        Firebase.crashlytics.recordException(e)
      }
    }
    // A successful Result has no exception, so this branch and the one above never both run for
    // the same invocation.
    result.exceptionOrNull()?.let {
      Log.e("retrofit", "Could not refresh token")
      callback(Result.failure(error))
    }
  }
}
