/*
 * Resumes a delete-user request once a token refresh finishes. A successful refresh registers
 * DeleteUserRetryTokenProvider for FirebaseToken and builds a new delete call with the refreshed
 * bearer token. If the device is offline, the call is abandoned with NetworkUnavailable. Otherwise
 * it is passed to DeleteUserRetryAvailabilityHandler, which sends it only if the backend answers
 * as available. The new call ends up in callRef unless something throws first.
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

class DeleteUserRetryOnTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(
                    FirebaseToken::class,
                    DeleteUserRetryTokenProvider(newToken)
                )
                val deleteUserCall: Call<Unit> =
                    repository.userServiceDataSource.deleteUser("${BearerToken(newToken)}")
                val networkUtils = NetworkUtils()
                // Checked before asking the backend, so an offline device fails at once with
                // NetworkUnavailable and no availability request is made.
                if (!networkUtils.isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable(
                        DeleteUserRetryAvailabilityHandler(
                            callback = callback,
                            call = deleteUserCall
                        )
                    )
                }
                callRef.element = deleteUserCall
            } catch (e: Throwable) {
                // Anything thrown while registering, building or dispatching the call is wrapped
                // as Failure, sent to the callback and recorded. In that case callRef is left
                // unchanged.
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(
                            e
                        )
                    )
                )
                Firebase.crashlytics.recordException(e)
                return
            }
        }
        // Only a failed refresh gets here. The callback receives the constructor's error, not the
        // refresh exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
            return
        }
    }
}
