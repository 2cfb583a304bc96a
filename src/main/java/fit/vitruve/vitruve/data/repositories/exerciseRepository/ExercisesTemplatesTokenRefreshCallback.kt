/*
 * Continues an exercise-templates request after a token refresh finishes. With a new token, it
 * registers that token as FirebaseToken and builds a fresh authorised call. The call is enqueued
 * only once the device has network and the availability repository reports the backend reachable;
 * a failed check reports a specific connection error instead. The new call is stored in the shared
 * callRef. If the refresh itself failed, the error that triggered the refresh is reported.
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

// Repeats the exercise templates request once the token refresh has completed.
internal class ExercisesTemplatesTokenRefreshCallback(
        private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
        private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>,
        private val error: Throwable,
        private val repository: DefaultExerciseRepository,
        private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // This runs first, so the refreshed token is registered even if the network checks
                // below stop the retry.
                registerSingleton(
                        FirebaseToken::class,
                        ExercisesTemplatesNewTokenProvider(newToken)
                )
                // The call is only created here. Nothing is sent until enqueue runs inside the
                // availability check.
                val newCall = repository.exerciseServiceDataSource.exercisesTemplates(BearerToken(newToken).toString())
                // The local connectivity check runs first, so without a network the backend
                // availability probe is never made.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure<List<ExerciseTemplateDto>>(
                            NetworkServiceError.ConnectionError(
                                    ConnectionFailure.NetworkUnavailable
                            )
                    ))
                }
                else {
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(Result.failure<List<ExerciseTemplateDto>>(
                                    NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable
                                    )
                            ))
                            // This returns from the lambda only, leaving newCall unsent.
                            return@isAvailable
                        }

                        // The retry's response goes through the same result mapping as a normal
                        // request and reaches the original callback.
                        newCall.enqueue(
                                ExercisesTemplatesRetryResponseCallback(callback)
                        )
                    }
                }
                // This is assigned whether or not the call ends up enqueued. If isAvailable
                // answers later, callRef already holds the call before it is sent.
                callRef.element = newCall
            }
            catch (e: Throwable) {
                // Any exception from registration, call creation or starting the checks is wrapped
                // as a generic failure. The callback runs before the Crashlytics report.
                callback(Result.failure<List<ExerciseTemplateDto>>(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The original error passed in is reported, not the refresh failure, so callers see
            // why the request first failed.
            callback(Result.failure(error))
        }
    }
}
