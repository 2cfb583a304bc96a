/*
 * Resumes a retried migration request after the ID token is refreshed. On success it installs a
 * RetryFirebaseTokenProvider holding the new token and rebuilds the migration call, using that
 * token as the bearer header and the uid as the body. It then passes the call to a
 * RetryAvailabilityCheckHandler if the network is up. A failed refresh forwards the original error
 * unchanged.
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

internal class RetryTokenHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        // This block and the failure check below are mutually exclusive, since a Result is either
        // a success or a failure.
        if (tokenResult.isSuccess) {
            val newToken = tokenResult.getOrThrow()

            // The singleton is replaced before the network check, so later lookups get the new
            // token even if this call is never sent.
            try {
                // Replace FirebaseToken Singleton with FirebaseToken provider that returns the new Idtoken
                registerSingleton(
                    FirebaseToken::class,
                    RetryFirebaseTokenProvider(
                        newToken
                    )
                )

                // Execute call again
                val call =
                    repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(
                        BearerToken(newToken).toString(),
                        mapOf("uid" to uid)
                    )

                // Without a network the callback fails immediately with NetworkUnavailable.
                // Otherwise the backend availability check takes over the call.
                NetworkUtils().apply {
                    if (!isNetworkAvailable())
                        callback(
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                        )
                    else
                        getInjected(AvailabilityRepository::class).isAvailable(
                            RetryAvailabilityCheckHandler(
                                callback,
                                call
                            )
                        )
                }

                // Written to the shared reference only after dispatch, so the holder of callRef
                // sees the rebuilt call. Nothing is written if a step above throws.
                callRef.element = call
            } catch (e: Throwable) {
                // Exceptions from registering, building or dispatching go to the callback as
                // Failure and are recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))

                Firebase.crashlytics.recordException(e)
            }
        }

        // Only a log line records the refresh failure. The callback gets the error that triggered
        // the refresh.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
