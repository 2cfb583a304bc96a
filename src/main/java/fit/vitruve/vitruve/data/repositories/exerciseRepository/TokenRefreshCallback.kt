/*
 * Resumes an exercise history fetch once a token refresh finishes. On success it registers the new
 * token, builds a fresh call with it, and sends that call only if the network and then the backend
 * are available. It also stores the call in the shared Ref. On failure, the callback gets the
 * error held from construction.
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
 * Callback for handling token refresh results.
 */
class TokenRefreshCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : Function1<Result<String>, Unit> {

    /**
     * Invoked when the token refresh result is available.
     *
     * @param result The result of the token refresh.
     */
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // Replaces the registered FirebaseToken provider with one that returns the new
                // token.
                registerSingleton<FirebaseToken>(NewTokenProvider(newToken))

                val call = repository.exerciseServiceDataSource
                    .athleteExercisesForTrainingHistory(
                        BearerToken(newToken).toString()
                    )

                // Without a network, the callback fails at once and neither the availability check
                // nor the request happens.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>()
                        .isAvailable(
                            AvailabilityCheckCallback(
                                callback, call
                            )
                        )
                }

                // Set only after the availability check is launched, so the holder of callRef sees
                // the new call. It is set even when a missing network stopped the send, and an
                // exception above leaves the old call in place.
                callRef.element = call
            } catch (exception: Throwable) {
                // Any exception in the steps above becomes a Failure and is then recorded to
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the original failure, not the refresh error.
            callback(Result.failure(error))
        }
    }
}
