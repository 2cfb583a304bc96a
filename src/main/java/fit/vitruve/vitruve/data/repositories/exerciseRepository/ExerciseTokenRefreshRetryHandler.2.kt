/*
 * Resumes an exercise request after a token refresh completes. A refreshed token is published as
 * the FirebaseToken singleton and used as the bearer header for a freshly built exercise call.
 * That call goes out only when the device is online and the availability check passes, in which
 * case AvailabilityCheckHandler enqueues it. callRef is updated to the fresh call. A failed
 * refresh makes the callback receive the error that triggered the refresh.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class ExerciseTokenRefreshRetryHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        val callback = this.callback
        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(newToken))
                val newCall = repository.exerciseServiceDataSource.exercise(BearerToken(newToken).toString(), exerciseId)

                val networkUtils = NetworkUtils()
                val isNetworkConnected = networkUtils.isNetworkAvailable()
                if (!isNetworkConnected) {
                    // Offline is reported as NetworkUnavailable without consulting the
                    // availability repository.
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        AvailabilityCheckHandler(callback, newCall)
                    )
                }
                // Assigned after either branch, so callRef points at the fresh call whether or not
                // it was dispatched.
                callRef.element = newCall
            } catch (refreshError: Throwable) {
                // Exceptions from registering, building or dispatching reach the callback as
                // Failure before being recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(refreshError)))
                Firebase.crashlytics.recordException(refreshError)
            }
        }.onFailure {
            // The refresh's own error is logged but not returned; the caller sees the original
            // error instead.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
