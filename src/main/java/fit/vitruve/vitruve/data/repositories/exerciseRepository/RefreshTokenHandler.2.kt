/*
 * Handles the result of a token refresh for the icons request. On success it registers the new
 * token for later FirebaseToken injections and builds a new icons call with the same page and
 * limit. It checks device connectivity and then backend availability, which enqueues the call
 * through AvailabilityCheckHandler. It stores the new call in callRef. On refresh failure it
 * reports the original error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class RefreshTokenHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                // The new token is registered before the call is built, so anything injecting
                // FirebaseToken afterwards sees the refreshed value.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.icons(BearerToken(newToken).toString(), page, limit)
                val networkUtils = NetworkUtils()
                // Without a network the backend is never contacted and NetworkUnavailable is
                // reported.
                when (networkUtils.isNetworkAvailable()) {
                    true -> {
                        val repository = getInjected(AvailabilityRepository::class)
                        repository.isAvailable(AvailabilityCheckHandler(callback, newCall))
                    }
                    false -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // callRef gets the new call even when it is not enqueued; the availability check
                // runs asynchronously, so this assignment can come before the call starts.
                callRef.element = newCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure's own cause is dropped; the caller receives the error that
            // triggered the refresh.
            callback(Result.failure(error))
        }
    }
}
