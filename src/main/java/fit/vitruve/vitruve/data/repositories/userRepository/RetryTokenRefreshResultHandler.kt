/*
 * Continues a migration on the retry path after a bearer-token refresh attempt. On success it
 * registers the new token as the FirebaseToken singleton and builds the migration call for uid. It
 * then hands the call to the availability check, whose RetryBackendAvailabilityHandler enqueues it
 * with RetryMigrationCallback, and also stores the call in the shared callRef. On a failed refresh
 * the callback receives the error given at construction, not the refresh exception.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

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

internal class RetryTokenRefreshResultHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String,
) : (Result<String>) -> Unit {
    override fun invoke(refreshResult: Result<String>) {
        if (refreshResult.isSuccess) {
            val newToken = refreshResult.getOrThrow()
            try {
                // If registering, building the call or requesting availability throws, the catch
                // reports NetworkServiceError.Failure and records the error, and callRef keeps its
                // previous value.
                registerSingleton(
                    FirebaseToken::class,
                    RetryFirebaseTokenProvider(newToken = newToken)
                )
                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(newToken).toString(),
                    mapOf("uid" to uid)
                )
                // no network at all, otherwise ask whether the backend is reachable
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback.invoke(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        RetryBackendAvailabilityHandler(callback, call)
                    )
                }
                // The ref is assigned after availability is requested. It is set even when there
                // is no network and the callback has already failed.
                callRef.element = call
            } catch (backendServerError: Throwable) {
                callback.invoke(
                    Result.failure(NetworkServiceError.Failure(backendServerError))
                )
                Firebase.crashlytics.recordException(backendServerError)
            }
        }
        // A Result is either success or failure, so exactly one of the two blocks runs on each
        // invocation.
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
