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

/**
 * A callback wrapper for the result of a nested token refresh: on success it
 * sends the icons request again with the new token, otherwise it reports [error]
 *
 * @property callback the final callback
 * @property callRef the reference that receives the new call
 * @property error the error reported if the refresh fails
 * @property repository the repository to use for making the new request
 * @property token the current token
 * @property page The page to be fetched
 * @property limit The maximum number of icons to be fetched
 */
private class IconsAfterTokenRefresh(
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
                // The new token is registered as the FirebaseToken provider before the retry is
                // built, so lookups made afterwards see it.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenProvider(newToken))
                // The retry reuses the same page and limit as the request that failed.
                val newCall = repository.exerciseServiceDataSource.icons(BearerToken(newToken).toString(), page, limit)
                val networkUtils = NetworkUtils()
                when (networkUtils.isNetworkAvailable()) {
                    true -> {
                        // This local shadows the repository property. From here on only the
                        // AvailabilityRepository is used.
                        val repository = getInjected(AvailabilityRepository::class)
                        repository.isAvailable(TokenRefreshAvailabilityHandler(callback, newCall))
                    }
                    false -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                }
                // callRef is set to the new call on both network branches, including when no
                // network was found and the call was never enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Errors thrown while preparing the retry are wrapped as Failure and recorded. If
                // the throw came before callRef was set, callRef is left unchanged.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure is not passed on; callback receives the original error instead.
            callback(Result.failure(error))
        }
    }
}
