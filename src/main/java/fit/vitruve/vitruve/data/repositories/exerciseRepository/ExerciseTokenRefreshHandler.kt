/*
 * Resumes an exercise-history request after a token refresh. Given the refresh result, it
 * registers the new token as the injected FirebaseToken source and builds a fresh call with that
 * bearer token. It then passes the call through the device network check and the backend
 * availability check before it is enqueued. Each path reports its outcome through the same
 * callback as a Result.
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

import kotlin.Result
import kotlin.jvm.internal.Ref

import retrofit2.Call

class ExerciseTokenRefreshHandler(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Register the new token provider
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))

                // Create the call again for the same request
                val newCall = repository.exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                    BearerToken(newToken).toString()
                )

                // With no network the fresh call is never sent, but callRef below still receives
                // it.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        AvailabilityCheckHandler(
                            callback,
                            newCall
                        )
                    )
                }

                // Set after the checks start, so callRef points at the newest call whether or not
                // it was enqueued.
                callRef.element = newCall
            } catch (tokenException: Throwable) {
                // Anything thrown while registering the token, creating the call or starting the
                // checks becomes a generic Failure and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(tokenException)))
                Firebase.crashlytics.recordException(tokenException)
            }
        }

        // A failed refresh reports the error passed in at construction, not the refresh failure
        // itself.
        if (result.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
