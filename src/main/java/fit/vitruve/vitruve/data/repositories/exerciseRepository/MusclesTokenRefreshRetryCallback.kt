/*
 * Handles the result of a token refresh on the retry path of a muscles request. A refreshed token
 * is registered as the injected FirebaseToken through RetryFirebaseTokenProvider, and a new
 * request is built with it. That request is sent only when the device has network and the backend
 * is available, via MusclesAvailabilityCallback. A failed refresh is reported to the caller as the
 * error that caused the refresh.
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

internal class MusclesTokenRefreshRetryCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Later injected lookups of FirebaseToken return this token, so registration
                // happens before the new request is built.
                registerSingleton(FirebaseToken::class, RetryFirebaseTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.muscles(BearerToken(newToken).toString())
                val networkUtils = NetworkUtils()
                if(!networkUtils.isNetworkAvailable()){
                    val areNowErrorHasBeenTreated=NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)
                    // The request is not sent, yet callRef is still updated to it below.
                    callback(kotlin.Result.failure(areNowErrorHasBeenTreated))
                }else{
                    getInjected(AvailabilityRepository::class).isAvailable(
                        MusclesAvailabilityCallback (
                            callback = callback,
                            call = newCall)
                    )
                }
                // Assigned after dispatch has begun, in both the offline and the online branch.
                callRef.element = newCall
            } catch (refreshError: Throwable) {
                // Any exception from registration, request creation or the availability check
                // becomes a generic Failure, and it is logged to Crashlytics.
                val areNowErrorHasBeenTreated = NetworkServiceError.Failure(refreshError)
                callback(Result.failure(areNowErrorHasBeenTreated))
                Firebase.crashlytics.recordException(refreshError)
            }
        }
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The caller sees the constructor's error, not the refresh exception.
            callback(Result.failure(error))
        }
    }
}
