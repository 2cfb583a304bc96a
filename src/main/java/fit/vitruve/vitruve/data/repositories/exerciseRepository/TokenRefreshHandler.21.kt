/*
 * Acts on the outcome of a token refresh for a failed muscle request. On success it registers the
 * new token, builds a fresh muscles call with that token as a bearer header, and hands it to
 * RetryAvailabilityHandler once the device network check passes. The new call is written into
 * callRef, so whoever shares that reference can see the replacement call. If the refresh fails,
 * the error given at construction is reported instead.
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

/**
 * Handles the result of a token refresh and retries fetching the muscles
 */
class TokenRefreshHandler(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            runCatching {
                // The token is registered before the new call is built, so it stays updated even
                // if the retry below fails.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.muscles(BearerToken(newToken).toString())
                // When the device has no network, the call is never enqueued, yet it is still
                // stored in callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)
                    val availabilityCallback: (Boolean) -> Unit = RetryAvailabilityHandler(callback, newCall)
                    availabilityRepository.isAvailable(availabilityCallback)
                }
                // This assignment comes after isAvailable is called, so the reference changes only
                // once the availability check has started.
                callRef.element = newCall
            }.onFailure { error ->
                callback(Result.failure(NetworkServiceError.Failure(error)))
                // Any exception thrown while registering, building or checking is reported to
                // callback as Failure and also recorded.
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The original error that triggered the refresh is reported, not the refresh failure
            // itself.
            callback(Result.failure(error))
        }
    }
}
