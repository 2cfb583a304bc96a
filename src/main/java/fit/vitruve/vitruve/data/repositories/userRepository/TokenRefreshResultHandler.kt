/*
 * Handles the outcome of a token refresh before the first migration attempt. A successful refresh
 * registers NewFirebaseTokenProvider for FirebaseToken and builds the migration request with the
 * new bearer token and a body mapping "uid" to uid. It passes the request to the availability
 * check, and BackendAvailabilityHandler then either enqueues it with MigrateUserCallback or fails
 * it as unreachable. A failed refresh is logged, and the callback receives the error given at
 * construction.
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

internal class TokenRefreshResultHandler(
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
            // Any throwable from registration, call creation or the availability request is
            // reported as NetworkServiceError.Failure and recorded in Crashlytics.
            try {
                registerSingleton(
                    FirebaseToken::class,
                    NewFirebaseTokenProvider(newToken = newToken)
                )
                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(newToken).toString(),
                    mapOf("uid" to uid)
                )

                // no network at all, otherwise ask whether the backend is reachable
                if (!NetworkUtils().isNetworkAvailable()) {
                    // Without any network the call is built but never sent, and the availability
                    // repository is not asked.
                    callback.invoke(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(
                        BackendAvailabilityHandler(callback, call)
                    )
                }
                // The call is stored after availability is requested, so callRef holds it even
                // when there is no network.
                callRef.element = call
            } catch (backendServerError: Throwable) {
                callback.invoke(
                    Result.failure(NetworkServiceError.Failure(backendServerError))
                )
                Firebase.crashlytics.recordException(backendServerError)
            }
        }
        if (refreshResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback.invoke(Result.failure(error))
        }
    }
}
