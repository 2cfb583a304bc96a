/*
 * Continues a user migration after a token refresh. On success it registers a provider for the new
 * token and builds a new migration call with that bearer token and the uid. It then checks the
 * device network and backend availability before MigrateUserAvailabilityHandler enqueues the call,
 * and stores the call in the shared callRef. On failure it logs and reports the error given at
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

class MigrateUserTokenRefreshHandler(
    private val callback: (Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Any?>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // This local shadows the token field, so the steps below use the refreshed value
            // rather than the constructor's token.
            val token: String = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class, MigrateUserTokenProvider(token))
                val newCall = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(token).toString(), mapOf("uid" to uid)
                )
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(MigrateUserAvailabilityHandler(callback, newCall))
                }
                // Assigned after the availability check has started, and also when the network was
                // unavailable; if anything above throws, callRef keeps its previous call.
                callRef.element = newCall
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // On a failed refresh the caller gets the stored original error, not the refresh
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure<Any?>(error))
        }
    }
}
