/*
 * Reacts to a token refresh result in the same way as MusclesTokenRefresh, but registers the token
 * through MusclesRetryFirebaseTokenFactory. A successful refresh registers the token, rebuilds the
 * muscles call with the new bearer, and checks connectivity and then backend availability before
 * enqueuing. The new call is stored in the shared ref. A failed refresh hands the caller the error
 * supplied at construction.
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

class MusclesTokenRefreshRetry(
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
                // Registration comes before the new call is built, so the new token stays
                // registered even if the retry fails.
                registerSingleton<FirebaseToken>(MusclesRetryFirebaseTokenFactory(newToken))
                val bearerToken: String = BearerToken(newToken).toString()
                val retryCall =
                    repository.exerciseServiceDataSource.muscles(bearerToken = bearerToken)
                // Without a network the retry call is created but never run, and the caller
                // receives NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(connectionError))
                } else {
                    val availabilityRepo =
                        getInjected<AvailabilityRepository>()
                    // The availability check finishes asynchronously and passes control to
                    // MusclesAvailabilityCheck, which enqueues retryCall or reports the backend as
                    // unreachable.
                    availabilityRepo.isAvailable(
                        MusclesAvailabilityCheck(
                            callback,
                            retryCall
                        )
                    )
                }
                // The ref always ends up holding the retry call on this path, even when
                // connectivity stopped it from being enqueued.
                ref.element = retryCall
            } catch (updateException: Throwable) {
                // Failed to update and retry
                callback(Result.failure(NetworkServiceError.Failure(updateException)))
                // The caller is notified first with a wrapped Failure, then the throwable is
                // recorded to Crashlytics.
                Firebase.crashlytics.recordException(updateException)
            }
        }
        // A failed Result is the only kind with an exception, so this branch excludes the success
        // branch. The original error is returned, not the refresh exception.
        if (refreshTokenResult.exceptionOrNull() != null) {
            // Failed to refresh Firebase token
            // Provide the original error
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
