/*
 * Continues a user deletion after a token refresh and reports the outcome through the caller's
 * callback. On success it registers the new token through FirebaseTokenProvider, builds the delete
 * call with a bearer header, and after a local network check hands the unsent call to
 * DeleteUserAvailabilityHandler together with the caller's callback. On failure it passes on the
 * error given at construction, and the built call is published through callRef.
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
import kotlin.Result
import kotlin.jvm.internal.Ref
import retrofit2.Call

class DeleteUserRefreshedTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrNull() as String
            try {
                registerSingleton<FirebaseToken>(
                    FirebaseTokenProvider(
                        newToken
                    )
                )

                val call = repository.userServiceDataSource.deleteUser(
                    BearerToken(newToken).toString()
                )

                val networkUtils = NetworkUtils()
                // Without local network the call is never handed on and NetworkUnavailable is
                // reported, though the call is still stored in callRef.
                if (!networkUtils.isNetworkAvailable()) {
                    val error = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    this@DeleteUserRefreshedTokenHandler.callback(Result.failure(error))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // DeleteUserAvailabilityHandler receives the call unsent and decides whether to send
                    // it.
                    availabilityRepository.isAvailable(DeleteUserAvailabilityHandler(callback, call))
                }
                callRef.element = call
            } catch (err: Throwable) {
                // Exceptions while registering the token, building the call or starting the check
                // become NetworkServiceError.Failure and are recorded in Crashlytics.
                this@DeleteUserRefreshedTokenHandler.callback(Result.failure(NetworkServiceError.Failure(err)))
                Firebase.crashlytics.recordException(err)
            }
        }
        // The refresh failure itself is only logged; the caller receives the error given at
        // construction.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
