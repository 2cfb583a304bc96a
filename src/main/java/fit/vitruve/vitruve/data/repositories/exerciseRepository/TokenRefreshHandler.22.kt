/*
 * Retries an exercise update after a token refresh. A refreshed token is registered as the
 * FirebaseToken singleton and used as the bearer for a new update call. That call is enqueued only
 * when the device has network and the availability repository reports the backend reachable.
 * Mapping the response is delegated to ExerciseResponseCallback, which receives the same callback.
 * A failed refresh forwards the error supplied at construction.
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

/**
 * Invoked with the outcome of a token refresh; callRef receives the retry call, and error is
 * reported when no new token is available.
 */
class TokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Boolean>
) : (Result<String>) -> Unit {
    /**
     * Success and failure of a Result exclude each other, so only one of the two blocks below
     * runs.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // Building the call before the checks means callRef is set even on the offline and
                // unreachable paths, where nothing is sent.
                val call = repository.exerciseServiceDataSource.updateExercise(BearerToken(newToken).toString(), exerciseId, updatedFields)
                when {
                    !NetworkUtils().isNetworkAvailable() -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }
                    else -> {
                        getInjected(AvailabilityRepository::class).isAvailable { available ->
                            if (!available) {
                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            } else {
                                // HTTP status and transport errors are turned into Results inside
                                // ExerciseResponseCallback.
                                call.enqueue(ExerciseResponseCallback(callback))
                            }
                        }
                    }
                }
                // The call is exposed to whoever holds callRef once the dispatch path has been
                // entered.
                callRef.element = call
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A failed refresh is logged and answered with the stored error rather than the refresh
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
