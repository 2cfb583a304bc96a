/*
 * Continues a user deletion once a token refresh finishes. On success it registers the new token
 * as the FirebaseToken provider and builds the delete call with it as a bearer header. It then
 * fails at once if the device has no network, or hands the call to the availability check, which
 * enqueues it. A failed refresh reports the error given at construction.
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

internal class DeleteUserAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenProvider(it))

                val call = repository.userServiceDataSource.deleteUser(BearerToken(it).toString())

                if (NetworkUtils().isNetworkAvailable().not()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        DeleteUserConnectionCheck(
                            callback,
                            call
                        )
                    )
                }
                // Set after dispatch, even when the network check has already failed, so whoever
                // holds callRef always gets the built call.
                callRef.element = call
            } catch (e: Throwable) {
                // Any throw while registering or building the call reaches callback as Failure,
                // and is then recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        result.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh's own exception is dropped, so the caller sees the error that caused the
            // refresh.
            callback(Result.failure(error))
        }
    }
}
