/*
 * Takes the result of a token refresh and retries the tags request with the new token. On success
 * it stores the token for injection, builds a new tags call with a bearer header, and passes that
 * call to TagsAvailabilityEnqueuer through the injected AvailabilityRepository. The new call is
 * written to callRef. On refresh failure, the callback gets the original request error rather than
 * the refresh error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

// Registers the refreshed Firebase token and issues the tags request again.
class TagsTokenRefreshHandler(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                // The token is registered before the network check, so later FirebaseToken lookups
                // return the new token even if this retry is never sent.
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(result.getOrThrow()))
                val authorization = BearerToken(result.getOrThrow()).toString()
                val call = repository.exerciseServiceDataSource.tags(authorization)
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    // The call is stored in callRef even though it was never sent.
                    callRef.element = call
                    return
                }
                val availabilityRepository =
                    getInjected(AvailabilityRepository::class) as AvailabilityRepository
                availabilityRepository.isAvailable(
                    TagsAvailabilityEnqueuer(
                        callback,
                        call
                    )
                )
                callRef.element = call
                return
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
