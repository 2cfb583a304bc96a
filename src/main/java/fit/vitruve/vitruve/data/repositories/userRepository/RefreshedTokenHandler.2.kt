/*
 * Carries on a migration request after a token refresh attempt. When the refresh succeeds, it
 * registers a TokenSupplier for the new token and builds a new migration call with it as a bearer
 * token. That call is sent only after the network check and the AvailabilityCheckHandler check
 * pass. A failed refresh reports the error given at construction.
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

/**
 * callRef is shared with the caller so it can see the replacement call; error is what gets
 * reported if the refresh fails.
 */
internal class RefreshedTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String,
) : (Result<String>) -> Unit {
    override fun invoke(newToken: Result<String>) {
        // there is indeed a new token
        if (newToken.isSuccess) {
            try {
                // register the new token in the dependency container
                val tokenGetter = newToken.getOrThrow()
                registerSingleton<FirebaseToken>(TokenSupplier(tokenGetter))
                // send migration request again
                val tkn = BearerToken(tokenGetter)
                val call = repository.userServiceDataSource
                    .migrateUserFromRealtimeDBToFirestoreDB(tkn.toString(), mapOf("uid" to uid))
                // check that the network and the backend server are available
                if (!NetworkUtils().isNetworkAvailable()) {
                    // Without a network the new call is still created and stored in callRef but
                    // never sent.
                    val networkError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(networkError))
                } else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The availability result decides whether the new call is enqueued; callRef is
                    // set after this line whatever that result is.
                    availabilityRepository.isAvailable(AvailabilityCheckHandler(callback, call))
                }
                // change the call in the reference parameter
                callRef.element = call
            } catch (e: Throwable) {
                // invoke callback with error
                callback(Result.failure(NetworkServiceError.Failure(e)))
                // Any exception while registering the token or building the call is reported as a
                // generic Failure first, then recorded to Crashlytics.
                Firebase.crashlytics.recordException(e)
            }
        }
        // there's no new token
        if (newToken.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // A Result is either a success or a failure, so only one branch runs; the
            // constructor's error is passed on, not the refresh exception.
            callback(Result.failure(error))
        }
    }
}
