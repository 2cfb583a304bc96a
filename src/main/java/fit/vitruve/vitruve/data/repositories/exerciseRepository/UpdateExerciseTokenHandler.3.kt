/*
 * Finishes an exercise update after a token refresh, following the same sequence as the retry
 * handler: register the new token, build the call, check device connectivity, then backend
 * availability, then enqueue. Unlike that handler, it registers StoredTokenProvider for
 * FirebaseToken and hands all response handling to ExerciseUpdateCallback with the caller's
 * callback. Synchronous exceptions become a Failure result and are recorded. A failed refresh
 * reports the error supplied at construction.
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

internal class UpdateExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto?>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Done before building the call so the FirebaseToken registration already reflects
                // the refreshed token.
                registerSingleton(FirebaseToken::class, StoredTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.updateExercise("${BearerToken(newToken)}", exerciseId, updatedFields)
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        // Sent only after both checks pass; status codes and transport failures
                        // are mapped by ExerciseUpdateCallback.
                        call.enqueue(ExerciseUpdateCallback(callback))
                    }
                }
                // Assigned whether or not the request is ever enqueued, leaving the shared
                // reference on the newest call.
                callRef.element = call
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.exceptionOrNull()?.let { error ->
            Log.e("retrofit", "Could not refresh token")
            // Uses this.error because the lambda parameter shadows the field; the caller receives
            // the original failure, not the refresh exception.
            callback(Result.failure(this.error))
        }
    }
}
