/*
 * Retries an exercise icons request once a token refresh attempt completes. With a refreshed
 * token, it registers RefreshedTokenProvider as the FirebaseToken singleton and builds a new icons
 * call for the same page and limit using BearerToken of the new token. It then checks local
 * network and backend availability before sending, and publishes the new call through callRef. If
 * the refresh failed, the callback receives the error that caused the refresh, not the refresh
 * failure.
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

class TokenRefreshHandler(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()
            try {
                registerSingleton<FirebaseToken>(RefreshedTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.icons(
                    BearerToken(newToken).toString(), page, limit
                )
                // Local connectivity is checked first. Without it the callback gets
                // NetworkUnavailable, and the backend availability check is skipped.
                val isNetworkAvailable = NetworkUtils().isNetworkAvailable()
                if (!isNetworkAvailable) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        TokenRefreshAvailabilityHandler(
                            callback,
                            call
                        )
                    )
                }
                // This is assigned even when the network was unavailable, so after any refresh
                // that does not throw, callRef holds the newest call.
                callRef.element = call
            } catch (e: Throwable) {
                // An exception while registering, building or dispatching the call is reported as
                // a generic Failure and recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // Success and failure are exclusive, so only one of the two blocks runs. The stored
        // original error is passed on instead of the refresh exception.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
