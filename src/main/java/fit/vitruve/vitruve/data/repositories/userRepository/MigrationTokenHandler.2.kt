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
 * Handles the response of a function that tries to refresh a given Firebase JWT Token.
 *
 * @property callback Callback to be invoked after the token has been used in a migration request.
 * @property callRef A reference to the call object used to call the migration API.
 * @property error The [Throwable] reported to [callback] when the token cannot be refreshed.
 * @property repository The repository associated with the migration request.
 * @property token The token sent as bearer with the first migration request.
 * @property uid The UID that is being migrated.
 */
private class MigrationTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit?>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String?>) -> Unit {
    override fun invoke(result: Result<String?>) {
        // Exactly one of this branch and the failure branch below runs, because a Result is either
        // a success or a failure.
        if (result.isSuccess) {
            val newToken = result.getOrNull()!!
            try {
                // The refreshed token is registered as the FirebaseToken singleton before the
                // migration call is built.
                registerSingleton<FirebaseToken> {
                    FirebaseToken(newToken)
                }
                val call = repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                    BearerToken(newToken).toString(),
                    mapOf("uid" to uid)
                )
                // The device network is checked first, then backend reachability. Either failure
                // is reported to callback, and the call is then never enqueued.
                val availabilityCheck = NetworkUtils()
                if (availabilityCheck.isNetworkAvailable().not())
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                else {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    availabilityRepository.isAvailable { serverReachable ->
                        if (serverReachable.not()) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else call.enqueue(MigrationResponseCallback(callback))
                    }
                }
                // The call is stored whether or not it was enqueued.
                callRef.element = call
            } catch (t: Throwable) {
                // Any exception from building the call or running the checks is wrapped as Failure
                // and also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        result.exceptionOrNull()?.let {
            // The refresh exception itself is only logged; callback receives the stored error
            // instead.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
