/*
 * Continues an exercise update after a token refresh attempt. On success, it registers the new
 * token and builds a fresh updateExercise call with it. It then checks the device network and the
 * backend's availability, which leads NetworkCheckHandler to enqueue the call, and stores the call
 * in the shared reference. On refresh failure, it logs and hands the error given at construction
 * to the callback.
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

class TokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, RefreshedFirebaseTokenSupplier(newToken))
                val newCall = repository.exerciseServiceDataSource.updateExercise(
                    token = BearerToken(newToken).toString(),
                    id = exerciseId,
                    data = updatedFields
                )
                val networkUtils = NetworkUtils()

                if (!networkUtils.isNetworkAvailable()) {
                    val error =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class) as AvailabilityRepository

                    /* Here I must check the availability of the backend server.
                         If so, we call back the request. */
                    availabilityRepository.isAvailable(NetworkCheckHandler(callback, newCall))
                }

                // This runs whether or not the network check passed, so anyone holding the same
                // Ref sees the newest call even when it was never sent.
                call.element = newCall
            } catch (thisError: Throwable) {
                // Any throw in this branch, from registering, building the call or looking up the
                // repository, is reported as Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(thisError)))
                Firebase.crashlytics.recordException(thisError)
            }
        }

        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is not passed on; the callback gets the error supplied
            // when this handler was built.
            callback(Result.failure(error))
        }
    }
}
