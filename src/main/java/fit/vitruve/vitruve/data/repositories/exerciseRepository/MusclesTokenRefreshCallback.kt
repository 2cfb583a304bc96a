/*
 * Handles the outcome of a token refresh for a muscles request that failed. On success the new
 * token is registered as the injected FirebaseToken and a new request is built with it. That
 * request is sent only if the device has network and the backend reports itself available, through
 * MusclesAvailabilityCallback. If the refresh fails, the caller receives the error that caused the
 * refresh.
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

internal class MusclesTokenRefreshCallback(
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
                // Registering first means later injected lookups of FirebaseToken return the
                // refreshed token.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.muscles(BearerToken(newToken).toString())
                val networkUtils = NetworkUtils()
                if(!networkUtils.isNetworkAvailable()){
                    val areNowErrorHasBeenTreated=NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)
                    // With no network the new request is never sent, but callRef below still
                    // points at it.
                    callback(kotlin.Result.failure(areNowErrorHasBeenTreated))
                }else{
                    getInjected(AvailabilityRepository::class).isAvailable(
                        MusclesAvailabilityCallback (
                            callback = callback,
                            call = newCall)
                    )
                }
                // Holders of callRef see the replacement request, which is assigned after dispatch
                // has started.
                callRef.element = newCall
            } catch (refreshError: Throwable) {
                // A throw while registering, building or dispatching the request is wrapped as a
                // generic Failure, and it is also recorded to Crashlytics.
                val areNowErrorHasBeenTreated = NetworkServiceError.Failure(refreshError)
                callback(Result.failure(areNowErrorHasBeenTreated))
                Firebase.crashlytics.recordException(refreshError)
            }
        }
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The refresh exception is not forwarded; the caller gets the original error given at
            // construction.
            callback(Result.failure(error))
        }
    }
}
