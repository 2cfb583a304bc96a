/*
 * Handles the result of a token refresh when retrying the user migration. On success, it registers
 * the new token as the FirebaseToken singleton and builds the migration call with it. It then
 * checks network and backend availability before enqueueing, and publishes the call through
 * callRef. A failed refresh reports the error given at construction instead.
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

class MigrateUserTokenCallback(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton<FirebaseToken>(RefreshedFirebaseTokenProvider(newToken))

                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(newToken).toString(),
                    mapOf("uid" to uid)
                )

                // When offline, the callback fails at once, but the unsent call is still stored in
                // callRef below.
                if (!NetworkUtils().isNetworkAvailable())
                    callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                else
                    getInjected<AvailabilityRepository>().isAvailable(MigrateUserAvailabilityCallback(callback, call))

                // The call is stored after the availability check starts, whatever the outcome of
                // that check.
                callRef.element = call
            } catch (error: Throwable) {
                // Any exception while registering, building or dispatching the call becomes
                // NetworkServiceError.Failure.
                callback.invoke(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }

        // Only a failed refresh gets here; the refresh exception is dropped, and the original
        // error is reported.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
