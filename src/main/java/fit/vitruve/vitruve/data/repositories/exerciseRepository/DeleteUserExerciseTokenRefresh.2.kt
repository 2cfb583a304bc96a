/*
 * Resumes a user-exercise delete once a token refresh finishes. On success it registers a provider
 * for the new token and builds a fresh delete call with it. It then checks device connectivity and
 * backend availability before DeleteUserExerciseBackendCheck enqueues the call, and stores the
 * call in the shared reference. On failure it logs and passes on the error it was built with, not
 * the refresh error.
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

class DeleteUserExerciseTokenRefresh(
    private val callback: (Result<*>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean
) : (Result<*>) -> Unit {
    override fun invoke(result: Result<*>) {
        if (result.isSuccess) {
            // The success value is taken as the refreshed token string.
            val newToken: String = result.getOrNull() as String
            val callback = callback

            try {
                // Registered before the request is built so later FirebaseToken lookups get the
                // refreshed value.
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(newToken = newToken)
                )

                val call = repository.exerciseServiceDataSource.deleteUserExercise(
                    token = BearerToken(newToken).toString(),
                    exerciseId = exerciseId,
                    hardDelete = hardDelete
                )
                val networkUtils = NetworkUtils()

                // The device network is checked first, and the backend availability query runs
                // only when a network exists.
                if (!networkUtils.isNetworkAvailable()){
                    callback(Result.failure(NetworkServiceError.ConnectionError(
                        ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        DeleteUserExerciseBackendCheck(callback, call))
                }
                // Set even when no network is available, so whoever holds the reference sees the
                // newest call object. It is skipped if any step above throws.
                callRef.element = call
            } catch (e: Throwable) {
                // The caller is told first, then the exception is recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }

        }

        // A Result is either success or failure, so exactly one of the two blocks runs per
        // invocation.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
