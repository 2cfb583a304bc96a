/*
 * Handles the result of a token refresh by retrying the user migration with the new token. On
 * success it registers the token as the FirebaseToken singleton and builds the migration call. It
 * then checks device connectivity and backend availability through BackendAvailabilityListener,
 * which enqueues the call. The built call is stored in callRef for whoever holds that reference. A
 * failed refresh reports the error passed in at construction, not the refresh exception.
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

class TokenRefreshHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository : DefaultUserRepository,
    private val token : String,
    private val uid: String
) : (Result<String?>) -> Unit {

    override fun invoke(value: Result<String?>) {
        if (value.isSuccess) {
            // Cannot throw after isSuccess, but the refreshed value itself may still be null.
            val refreshedToken = value.getOrThrow()
            try {
                // Create firebase token singleton with refreshed token
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(refreshedToken))
                // Building the Retrofit call sends nothing; the request goes out only if
                // BackendAvailabilityListener later enqueues it.
                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    token = BearerToken(refreshedToken!!).toString(),
                    bodyMap = mapOf("uid" to uid)
                )
                // When offline, the backend is never queried and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                connectionFailure = ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // Network is available, now make sure the backend service is available
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    availabilityRepository.isAvailable(
                        onAvailabilityResult = BackendAvailabilityListener(
                            callback = callback,
                            call = call
                        )
                    )
                }
                // Assigned whether or not the device is online, after the availability check has
                // started.
                callRef.element = call
            } catch (throwable: Throwable) {
                // A null refreshed token fails at the !! above and ends up here, as does any
                // exception from registration or injection, and it is reported as Failure.
                callback(
                    Result.failure(
                        // Wrap throwable in Failure
                        NetworkServiceError.Failure(
                            error = throwable
                        )
                    )
                )
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // Only a failed refresh has an exception; the callback then gets the constructor's error,
        // and the refresh exception is not passed on.
        if (value.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

}
