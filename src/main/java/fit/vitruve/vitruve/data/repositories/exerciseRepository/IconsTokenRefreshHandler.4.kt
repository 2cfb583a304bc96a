/*
 * Retries a page of exercise icons once the bearer token has been refreshed. The handler is itself
 * the function that receives the refresh outcome. A new token is registered as the injected
 * FirebaseToken and used to build a fresh icons call with the saved page and limit. That call is
 * passed to an availability check and stored in the caller's shared Ref.
 */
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

// Receives the result of a token refresh: on success it registers the new token
// and retries the exercise icons request, on failure it reports the original error
class IconsTokenRefreshHandler(
    private val callback: (Result<ExerciseImagesWrapper>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseImages?>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                registerSingleton(
                    FirebaseToken::class,
                    firebaseTokenProvider(it)
                )

                // The call is only built here, not run; availabilityCheckCallback receives it
                // along with the caller's callback.
                val service = repository.exerciseServiceDataSource.icons(
                    bearerToken = BearerToken(it).toString(),
                    page = page,
                    limit = limit
                )

                // Offline devices get a ConnectionError right away, without querying service
                // availability.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val networkError =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        availabilityCheckCallback(callback, service)
                    )
                }

                // Storing the call in the shared Ref lets its holder reach the retried call; this
                // also runs in the offline branch.
                call.element = service
            } catch (error: Throwable) {
                // Errors from token registration or call setup reach the caller wrapped in
                // Failure, then go to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the original request error from the constructor; the refresh failure
            // is only logged.
            callback(Result.failure(error))
        }
    }
}
