package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Handles the result of a token refresh attempt.
 * If the token is successfully refreshed, it registers the new Firebase token,
 * constructs and attempts a new retrofit call.
 * When the network is available, the backend availability result is handled by
 * DownloadExerciseAvailabilityHandler. If the refresh failed, the original error is reported.
 */
class DownloadExerciseTokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : (Result<String>) -> Unit {
    /**
     * Reacts to the token refresh result, attempting a new call if successful.
     *
     * @param result the result of the token refresh operation.
     */
    override fun invoke(result: Result<String>) {
        // A Result is either a success or a failure, so exactly one of the two blocks below runs.
        // A success value is always a non-null String here.
        if (result.getOrNull() != null) {
            try {
                val newToken = result.getOrThrow()
                registerSingleton(FirebaseToken::class, DownloadExerciseRefreshedTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.downloadExercise(
                    BearerToken(newToken).toString(),
                    userId,
                    templateFirebaseId
                )
                // When the device reports no network, the backend availability check is skipped
                // and NetworkUnavailable is returned immediately.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        DownloadExerciseAvailabilityHandler(
                            callback,
                            newCall
                        )
                    )
                }
                // The new call is stored whichever branch ran above, after it may already have
                // been enqueued.
                callHolder.element = newCall
            } catch (throwable: Throwable) {
                // An exception thrown while building or dispatching the call is reported as
                // Failure and recorded in Crashlytics. The original error is not reported here.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            cause = throwable
                        )
                    )
                )
                Firebase.crashlytics.recordException(throwable)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the refresh failure
            // itself.
            callback(Result.failure(error))
        }
    }
}
