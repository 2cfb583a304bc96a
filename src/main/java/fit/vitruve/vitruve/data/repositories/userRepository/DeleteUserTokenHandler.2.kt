/*
 * Handles a token refresh result for deleting the user. A new token is registered as the
 * FirebaseToken singleton and used to build a new delete call, which is handed to
 * DeleteUserAvailabilityCheck only when the device reports a network. A refresh failure instead
 * ends the request with the error given at construction. callRef is updated to the new call so
 * whoever holds it reaches the latest attempt.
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

internal class DeleteUserTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {

    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // A successful Result<String> always holds a value, so the non-null assertion yields
            // the refreshed token.
            val newToken = result.getOrNull()!!
            try {
                /* Store the new token. */
                registerSingleton { FirebaseToken(newToken) }

                /* Perform the delete user service call. */
                val call = repository.userServiceDataSource.deleteUser(BearerToken(newToken).toString())

                /* Enqueue if available. */
                if (!NetworkUtils().isNetworkAvailable()) {
                    // The no-network branch fails with NetworkUnavailable without asking the
                    // backend.
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                scenario = ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository: AvailabilityRepository = getInjected()
                    availabilityRepository.isAvailable(
                        available = DeleteUserAvailabilityCheck(callback, call)
                    )
                }
                // This is set after dispatch, so callRef holds the new call even when the network
                // was down.
                callRef.element = call
            } catch (cause: Throwable) {
                // The failure reaches the caller before Crashlytics records it, so the caller is
                // notified even if recording throws.
                callback(Result.failure(NetworkServiceError.Failure(cause)))
                Firebase.crashlytics.recordException(cause)
            }
        }
        result.exceptionOrNull()?.let {
            /* Report a failure to refresh the token. */
            Log.e("retrofit", "Could not refresh token")
            // Only one of the success and failure branches runs. Here the error passed in is
            // delivered, not the refresh exception.
            callback(Result.failure(error))
        }
    }
}
