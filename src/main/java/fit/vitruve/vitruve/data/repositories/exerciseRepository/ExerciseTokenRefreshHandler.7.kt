/*
 * Retries an exercise fetch after a token refresh finishes. It receives the refresh result,
 * registers the new token and builds a fresh exercise call with it, then passes that call to the
 * availability check or reports a failure through the callback. The call is stored in the shared
 * reference so whoever holds that reference sees the retried request.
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

private class ExerciseTokenRefreshHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val call: Ref.ObjectRef<Call<ServerResponse<Exercise>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrNull()
            newToken?.let {
                try {
                    // Register new token
                    registerSingleton(FirebaseToken::class) { tokenSingletonFactory(newToken) }
                    // The call is built before the network check, so the reference assignment
                    // below gets it on both branches.
                    val exerciseCall =
                        repository.exerciseServiceDataSource.exercise(
                            BearerToken(it).toString(),
                            exerciseId
                        )
                    if (!NetworkUtils().isNetworkAvailable())
                        // When offline, a connection error is reported without asking the
                        // availability repository.
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    else
                        getInjected(AvailabilityRepository::class).isAvailable(
                            availabilityCallback(callback, exerciseCall))
                    call.element = exerciseCall
                } catch (e: Throwable) {
                    callback(
                        Result.failure(
                            NetworkServiceError.Failure(e)
                        )
                    )
                    // An exception thrown while building or dispatching the call goes to the
                    // callback and is also recorded in Crashlytics.
                    Firebase.crashlytics.recordException(e)
                }
            }
        }
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            // The callback receives the error passed in at construction, not the refresh
            // exception. The refresh exception is only logged as a fixed message.
            callback(Result.failure(error))
        }
    }
}
