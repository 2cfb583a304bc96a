/*
 * Continues a user deletion once a token refresh has finished. On a fresh token it registers that
 * token as the injected FirebaseToken and builds the delete call with it. It then fails fast when
 * the device has no network, or hands the call to EnqueueIfAvailable, which sends it only if the
 * backend reports itself available. A failed refresh reports the error given at construction
 * rather than the refresh's own exception.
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
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(it: Result<String>) {
        if (it.isSuccess) {
            val freshToken = it.getOrThrow()
            try {
                // Registers a factory that yields a FirebaseToken holding the fresh token, so
                // later injections see it rather than the expired one.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(freshToken))
                val call = repository.userServiceDataSource.deleteUser(BearerToken(freshToken).toString())
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        EnqueueIfAvailable(
                            callback,
                            call
                        )
                    )
                }
                // The call is published through the shared reference on both branches, including
                // the no-network one, so the caller holds it whichever path ran.
                callRef.element = call
            } catch (cause: Throwable) {
                // Any throw while building or dispatching the call becomes a Failure result and is
                // also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(cause)))
                Firebase.crashlytics.recordException(cause)
            }
        }
        // Runs only for a failed refresh; the refresh exception is dropped apart from a fixed log
        // line, and the caller receives the original error instead.
        it.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
