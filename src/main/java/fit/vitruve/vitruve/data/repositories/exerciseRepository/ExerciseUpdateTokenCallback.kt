/*
 * Continues an exercise update after a token refresh. On success it registers the new token for
 * injection and builds a fresh update call. When the network is up, it asks AvailabilityRepository
 * whether the backend is up, passing an ExerciseUpdateAvailabilityCallback that wraps the call. On
 * failure it reports the error given at construction. callRef is updated so its holder can reach
 * the retried call.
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

internal class ExerciseUpdateTokenCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, String>,
) : (Result<String>) -> Unit {
    override fun invoke(value: Result<String>) {
        value.onSuccess { newToken ->
            try {
                // Replace the old token in the dependency injection container
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                // Retry request
                val call =
                    repository.exerciseServiceDataSource.updateExercise(
                        BearerToken(newToken).toString(),
                        exerciseId,
                        updatedFields,
                    )
                // Without a network the new call is never enqueued, and the caller gets
                // NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)),
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // Enqueue the request if the backend server is available
                    availabilityRepository.isAvailable(ExerciseUpdateAvailabilityCallback(callback, call))
                }
                // This is set in both branches, after the availability request, so callRef refers
                // to the new call even if it never runs.
                callRef.element = call
            } catch (throwable: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(throwable)))
                Firebase.crashlytics.recordException(throwable)
            }
        }
        value.onFailure {
            // The refresh's own exception is dropped, and the caller receives the error given at
            // construction.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
