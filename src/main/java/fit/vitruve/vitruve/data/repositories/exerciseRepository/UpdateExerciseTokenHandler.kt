/*
 * Retries an exercise update once a token refresh completes, or passes on the original error if
 * the refresh failed. It registers the new token, builds the update call, checks device
 * connectivity and then backend availability, and enqueues the call only if both pass. The token
 * is registered through a FirebaseTokenProvider instance, and replies are handled by
 * UpdateExerciseCallback instead of being mapped here. The built call is stored in callRef
 * whenever setup finishes without throwing, even if it is never enqueued.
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
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // Only one of this branch and the exceptionOrNull check below runs for a given result.
        if (result.isSuccess) {
            val newFirebaseToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenProvider(newFirebaseToken)
                )

                val newCall = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(newFirebaseToken).toString(),
                    exerciseId,
                    updatedFields
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                        } else {
                            // Once the request is sent, its response or transport failure reaches
                            // the caller's callback through UpdateExerciseCallback.
                            newCall.enqueue(UpdateExerciseCallback(callback))
                        }
                    }
                }
                // Store the new call in the shared reference
                callRef.element = newCall
            } catch (e: Throwable) {
                // Setup exceptions are reported as Failure and recorded to Crashlytics; callRef is
                // not updated in that case.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // If the refresh failed, the caller gets the error that triggered the refresh.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
