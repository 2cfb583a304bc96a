/*
 * Continues an exercise-template fetch after a token refresh has finished. On a new token it
 * registers a provider for FirebaseToken, builds a fresh templates call with that token, checks
 * device connectivity and hands the call to AvailabilityRepository through a
 * TemplatesAvailabilityCallback. On a failed refresh it reports the error it was constructed with.
 * The caller reaches the new call through the shared Ref.ObjectRef, whose element is replaced
 * here.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

class ExercisesTemplatesAfterTokenRefresh(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val call: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // Registers a provider that returns the refreshed token for FirebaseToken, before
                // the new request is built with the same token.
                registerSingleton(FirebaseToken::class, ExercisesTemplatesRefreshedTokenProvider(it))
                val call = repository.exerciseServiceDataSource.exercisesTemplates(
                    BearerToken(it).toString()
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback.invoke(Result.failure(error))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        TemplatesAvailabilityCallback(
                            callback,
                            call
                        )
                    )
                }
                // Runs after the availability check is started, and also when the device is
                // offline, so the shared reference points at the new call even if it is never
                // enqueued.
                this.call.element = call
            } catch (error: Throwable) {
                // Any exception while registering, building the call or starting the checks is
                // wrapped as NetworkServiceError.Failure for the caller and also recorded in
                // Crashlytics.
                callback.invoke(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error passed to the constructor; the refresh exception itself is dropped
            // after the log line.
            callback.invoke(Result.failure(error))
        }
    }
}
