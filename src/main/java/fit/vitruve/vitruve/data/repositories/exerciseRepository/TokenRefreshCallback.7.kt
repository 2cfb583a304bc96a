/*
 * Retries an exercise download after a Firebase token refresh, handing response mapping to
 * ExerciseDownloadCallback. On success it registers a FirebaseTokenProvider for the new token and
 * builds the call. It sends the call only if the device has a network and the backend reports
 * itself available, and every failure reaches callback. If the refresh fails, the constructor's
 * error is passed on instead.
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

class TokenRefreshCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String,
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            val firebaseToken = tokenResult.getOrThrow()
            try {
                // Registered before the request is built, so injected FirebaseToken lookups go
                // through the provider and yield the refreshed token.
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(firebaseToken))

                val call = repository.exerciseServiceDataSource.downloadExercise(
                    BearerToken(firebaseToken).toString(),
                    userId, templateFirebaseId,
                )

                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Only send the request when the backend is reachable
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (available) {
                            // ExerciseDownloadCallback turns the Retrofit response or transport
                            // failure into the Result given to callback.
                            call.enqueue(ExerciseDownloadCallback(callback))
                        } else {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                }

                // Stored whether or not the request ends up being sent.
                callRef.element = call
            } catch (error: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // Reached only for a failed refresh; the refresh exception itself is dropped.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(this.error))
        }
    }
}
