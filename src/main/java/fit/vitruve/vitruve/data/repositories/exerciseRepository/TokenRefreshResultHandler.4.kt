/*
 * Handles the outcome of a token refresh for the exercise-templates request. On success, it
 * registers the new token as the injected FirebaseToken and builds a fresh templates call with it
 * as a bearer token. It then either fails fast when the device has no network or hands the call to
 * the availability check, and stores the call in the shared holder. On refresh failure, it logs
 * and reports the error that triggered the refresh.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call

class TokenRefreshResultHandler(private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit, private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>, private val error: Throwable, private val repository: DefaultExerciseRepository, private val token: String) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                val newToken = it
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.exercisesTemplates(BearerToken(newToken).toString())
                if (!NetworkUtils().isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(TemplatesAvailabilityCallback(callback, call))
                }
                // Stored even when the network check failed, so the holder points at the latest
                // call built here.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception while building or dispatching the call becomes a Failure result
                // and is also sent to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
