/*
 * Handles the result of a token refresh made after a muscles request failed. On success it
 * registers the new token and builds a fresh muscles call that uses it as bearer. It then checks
 * device connectivity and backend availability before MusclesAvailabilityCheck enqueues that call,
 * and stores the new call in the shared ref. On failure it reports the error supplied at
 * construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

class MusclesTokenRefresh(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val ref: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(refreshTokenResult: Result<String>) {
        if (refreshTokenResult.isSuccess) {
            val newToken = refreshTokenResult.getOrThrow()
            // Retry the request here
            try {
                // The token is registered before the retry call is built, so it is replaced even
                // if the retry later fails.
                registerSingleton<FirebaseToken>(MusclesFirebaseTokenFactory(newToken))
                val bearerToken: String = BearerToken(newToken).toString()
                val retryCall =
                    repository.exerciseServiceDataSource.muscles(bearerToken = bearerToken)
                // With no network the retry is never attempted, and the caller gets
                // NetworkUnavailable instead of the original error.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(connectionError))
                } else {
                    val availabilityRepo =
                        getInjected<AvailabilityRepository>()
                    // MusclesAvailabilityCheck either enqueues retryCall or reports the backend as
                    // unreachable, once availability is known.
                    availabilityRepo.isAvailable(
                        MusclesAvailabilityCheck(
                            callback,
                            retryCall
                        )
                    )
                }
                // The ref is updated to the retry call even when it was not enqueued, so whoever
                // holds the ref sees the newest call.
                ref.element = retryCall
            } catch (updateException: Throwable) {
                // Failed to update and retry
                callback(Result.failure(NetworkServiceError.Failure(updateException)))
                // Throwables from registering, building the call or starting the checks are
                // wrapped as Failure for the caller and then also recorded here.
                Firebase.crashlytics.recordException(updateException)
            }
        }
        // Only a failed refresh carries an exception, so this branch and the success branch never
        // both run. The caller gets the original request error, not the refresh failure.
        if (refreshTokenResult.exceptionOrNull() != null) {
            // Failed to refresh Firebase token
            // Provide the original error
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
